package jrun.security;

public interface SecurityContext {
    CallerPrincipalPlaceholder getCallerPrincipal();
}
