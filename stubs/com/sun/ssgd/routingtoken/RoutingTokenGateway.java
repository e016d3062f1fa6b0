/*
 * Stand-in for the outside routing-token library, which can't be had here.
 * Admits a decoded token when it was issued within the tolerance of now and
 * its route is permitted for the subject of the sender's certificate.
 */
package com.sun.ssgd.routingtoken;

import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RoutingTokenGateway
{
    private int issueTolerance;
    private final Map<String, Set<String>> permittedRoutes = new HashMap<String, Set<String>>();

    /**
     * @param issueTolerance seconds the issue time may differ from now
     */
    public RoutingTokenGateway(int issueTolerance)
    {
        this.issueTolerance = issueTolerance;
    }

    public void setIssueTolerance(int issueTolerance)
    {
        this.issueTolerance = issueTolerance;
    }

    public synchronized void addPermittedRouteForSenderCertId(String subject, String route)
    {
        Set<String> routes = permittedRoutes.get(subject);
        if (routes == null)
        {
            routes = new HashSet<String>();
            permittedRoutes.put(subject, routes);
        }
        routes.add(route);
    }

    public synchronized void checkAdmission(RoutingToken token, X509Certificate[] chain)
        throws RoutingTokenGatewayException
    {
        long age = System.currentTimeMillis() / 1000 - token.getIssueTime();
        if (Math.abs(age) > issueTolerance)
            throw new RoutingTokenGatewayException("Routing token issued " + age + "s ago, outside the tolerance");
        String subject = chain[0].getSubjectX500Principal().getName();
        Set<String> routes = permittedRoutes.get(subject);
        if (routes == null || !routes.contains(token.getRoute()))
            throw new RoutingTokenGatewayException("Route " + token.getRoute() + " not permitted for " + subject);
    }
}
