package compiler;

public class WebCompiler$directoryTable {
    private WebCompiler compiler;

    public WebCompiler$directoryTable(WebCompiler compiler) {
        this.compiler = compiler;
    }
}
