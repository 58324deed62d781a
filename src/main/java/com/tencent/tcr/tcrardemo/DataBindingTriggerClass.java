/*
 * Declares an empty public class with all compiler warnings suppressed.
 */
package com.tencent.tcr.tcrardemo;

@SuppressWarnings("all")
public class DataBindingTriggerClass {
}
