/*
 * Stand-in for the outside routing-token library, which can't be had here.
 * A decoded token that the gateway does not admit.
 */
package com.sun.ssgd.routingtoken;

public class RoutingTokenGatewayException extends Exception
{
    public RoutingTokenGatewayException(String message)
    {
        super(message);
    }
}
