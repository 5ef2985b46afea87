package jrun.jsp.compiler;

public class TagLibraryException extends Exception {
}
