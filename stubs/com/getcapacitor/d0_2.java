// Stand-in for Capacitor's Android library (com.getcapacitor), which no registry here serves.
package com.getcapacitor;

/** The plugin base class under its short name. */
public class d0_2 extends Plugin {}
