package jrun.security;

public interface SecurityContext {
    CallerPrincipal getCallerPrincipal();
}
