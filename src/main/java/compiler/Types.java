package compiler;

public class Types {

}
