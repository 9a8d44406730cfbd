/*
 * Declares a public class in the views package that has no fields or methods.
 */
package ralnorex.microreseller.views;

public class RemoteCNPreference {
}
