/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.dorrenix.snowrallycanadajava;

class Canvas$1 {
}
