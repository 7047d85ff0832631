/*
 * Declares a final class with no members.
 */
package com.selsaria.viewerplus.core.data.ws;

public final class Routes
{
}
