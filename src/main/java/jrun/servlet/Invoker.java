package jrun.servlet;

public interface Invoker {
}
