package jrun.security;

import java.security.Principal;

public interface CallerPrincipalPlaceholder {
    Principal getRealPrincipal();
}
