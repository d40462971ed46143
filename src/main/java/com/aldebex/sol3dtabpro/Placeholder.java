/*
 * Empty package-private class with no fields or methods.
 */
package com.aldebex.sol3dtabpro;

class Placeholder {
}
