/*
 * Models one function's calls in order to compute the worst-case stack need. Each named instance
 * registers itself in a static map by name, records its distinct callees through addCall, and
 * stores its own local size. getStackSize adds the local size, the largest callee result and 4,
 * and sets a flag once its callees have been walked. The static stack_check holds the current call
 * path, with the first entry taken as the thread. Reaching a function that is already on the path
 * throws, unless that thread's flag is set.
 */
package compiler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lombok.SneakyThrows;

public class FunctionCallTree
{
	private static HashMap<String, FunctionCallTree> trees = new HashMap<>();
	protected String		name;
	private   List<String>	calls;
	private   boolean		stackComputed = false;
	private   int 			maxCalleeStack = 0;
	private   int 			localStackSize = 0;
	public 	  int		  	total_stack = 0;
        public    boolean       thread_stack_set_flag = false;		// set on a thread whose stack size was set manually
  	private static List stack_check = new ArrayList();	// functions on the current call path, first entry is the thread
        
        
        
	public FunctionCallTree()
	{
	}
	
	public FunctionCallTree(String name)
	{
		this.calls = new ArrayList<>();
			
		this.name = name;
		
		// Only the first instance with a given name is registered, so lookups by that name always
		// reach it.
		if (!trees.containsKey(name))
		{
			trees.put(name,this);
		}
	}
	
	public void clearFunctionReferences()
	{
		trees.clear();
	}
	
	/**
	 * SneakyThrows lets the checked Exception below escape without a throws clause.
	 */
	@SneakyThrows
	public int getStackSize()
	{ 

                if(!stackComputed)
		{
			FunctionCallTree callTree;
                                
                        if(stack_check.contains(this.name))
                        {
                               Exception e = new Exception("Thread "+stack_check.get(0)+", Function "+this.name+" contains a recursive call, manual setting of stack size required.");
                               // If the thread's flag is set, the repeated function adds no
                               // callees again and falls through with whatever maxCalleeStack it
                               // holds so far.
                               if(!trees.get(stack_check.get(0)).thread_stack_set_flag)
                               {
                                    // The path is cleared before throwing so that the next
                                    // computation starts from an empty path.
                                    stack_check.clear();
                                    throw e;
                               }
                        }
                        else
                        {
                               
                               stack_check.add(this.name);
		       
                               if(this.calls.size()==0)
			       {
                                 stack_check.remove(this.name);
				 stackComputed = true;
                               }
			       else
			       {
				 for(String call : calls)
				 {
					int stackSize;
					
					// Every called name must have a registered tree, or this lookup returns null.
					callTree = trees.get(call);
					
					if((stackSize = callTree.getStackSize() )> maxCalleeStack)
					{
						maxCalleeStack = stackSize;
					}
                                 	
                                 }
				 stack_check.remove(this.name);
				 stackComputed = true;

                              }	
                        }
                }
		
		// This is recomputed on every call, even once cached. For example, a local size of 10 and
		// a largest callee of 20 give 34.
		total_stack = localStackSize + maxCalleeStack + 4;
		return total_stack;	
	}
	
	public void addCall(String name)
	{
		if (!calls.contains(name))
		{
			calls.add(name);
		}
	}
	
	
	public void setLocalStackSize(int stack)
	{
		this.localStackSize = stack;
	}
	
	
}
