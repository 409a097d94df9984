/*
 * Four corner points, a to d, each given as float x and y.
 */
package com.lanvinex.palm;

public class PalmQuad {
public float ax;
public float ay;
public float bx;
public float by;
public float cx;
public float cy;
public float dx;
public float dy;
}
