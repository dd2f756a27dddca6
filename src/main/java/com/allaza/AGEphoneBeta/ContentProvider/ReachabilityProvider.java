/*
 * Exposes the inherited reachability provider under this package, adding no behavior.
 */
package com.allaza.AGEphoneBeta.ContentProvider;

public class ReachabilityProvider extends com.allaza.AGEphone.ContentProvider.ReachabilityProvider
{
}
