package jrun.servlet.http;

public class SSLService implements SSL {
    public SSLService() {}
}
