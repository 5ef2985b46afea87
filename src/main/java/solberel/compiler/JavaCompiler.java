package solberel.compiler;

public class JavaCompiler {
    public JavaCompiler() { }
}
