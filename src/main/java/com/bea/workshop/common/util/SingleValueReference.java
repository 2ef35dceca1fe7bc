package com.bea.workshop.common.util;

/**
 * SingleValueReference manages a single value and provides methods
 * to access and set that value.
 */
public class SingleValueReference <T>
{
  //-------------------------------
  // constructors
  //-------------------------------

  public SingleValueReference()
  {
    set(null);
  }
  
  /**
   * Holds one mutable value, with no locking. Null is allowed and is the default.
   */
  public SingleValueReference(T initValue)
  {
    set(initValue);
  }
  
  //-------------------------------
  // methods
  //-------------------------------


  public T get()
  {
    // Returns null until a non-null value is set.
    return _value;
  }
  
  public void set(T value)
  {
    _value = value;
  }
  
  //-------------------------------
  // attributes
  //-------------------------------
  private T _value;
}
