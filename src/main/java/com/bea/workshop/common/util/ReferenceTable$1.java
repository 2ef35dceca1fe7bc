package com.bea.workshop.common.util;

/**
 * Declares no fields or methods and has no behavior.
 */
class ReferenceTable$1 {}
