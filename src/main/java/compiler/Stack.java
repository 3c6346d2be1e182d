package compiler;

/** Compiler Stack */
 public class Stack
{
    /** Store Virtual Address */
     public long Vaddr;     // virtual adress
    /** Store Extended Address */
     public long Eaddr;     // extended address
    /** Store Paged Address */
     public long Paddr;	    // paged addresss
    /** Store Token Type */
     public Types.Tokens token;
    /** Store Line Number */
     public long lineCnt;
    /** Store Size */
     public int size;	    // save array size
    /** Store String */
     public String str;       // stringtext
    /** Store Is CaseTypeString */
     public boolean CaseTypeString; // is a string data
}
