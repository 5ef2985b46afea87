package jrun.servlet.http;

public interface SSL {
}
