/*
 * Stand-in for the outside routing-token library, which can't be had here.
 * A token that can't be decoded.
 */
package com.sun.ssgd.routingtoken;

public class RoutingTokenException extends Exception
{
    public RoutingTokenException(String message)
    {
        super(message);
    }
}
