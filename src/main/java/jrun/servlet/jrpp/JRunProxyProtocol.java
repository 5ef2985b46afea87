package jrun.servlet.jrpp;

public interface JRunProxyProtocol {
}
