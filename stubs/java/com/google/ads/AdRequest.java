/*
 * Stand-in for the AdMob SDK's AdRequest, which no package registry serves. It carries nothing.
 */
package com.google.ads;

public class AdRequest {
}
