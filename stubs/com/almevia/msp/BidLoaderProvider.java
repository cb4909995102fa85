// Stand-in for the host mediation SDK's BidLoaderProvider (a Java interface, read from Kotlin as .bidLoader).
package com.almevia.msp;

public interface BidLoaderProvider {
    BidLoader getBidLoader();
}
