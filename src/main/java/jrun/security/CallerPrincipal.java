package jrun.security;

import java.security.Principal;

public interface CallerPrincipal {
    Principal getRealPrincipal();
}
