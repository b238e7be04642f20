/*
 * Immutable holder of three values of independent types, with equality and hashing over all three
 * components, any of which may be null.
 */
package com.evbevex.fisheye.util;

public class Triple<T1, T2, T3>
{
  private final T1 comp1;
  private final T2 comp2;
  private final T3 comp3;

  public Triple(T1 comp1, T2 comp2, T3 comp3)
  {
    this.comp1 = comp1;
    this.comp2 = comp2;
    this.comp3 = comp3;
  }

  public T1 getFirst()
  {
    return comp1;
  }

  public T2 getSecond()
  {
    return comp2;
  }

  public T3 getThird()
  {
    return comp3;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    // Requires the exact same runtime class, so a subclass instance never equals a plain Triple.
    if (o == null || getClass() != o.getClass()) return false;

    Triple triple = (Triple) o;

    if (comp1 != null ? !comp1.equals(triple.comp1) : triple.comp1 != null) return false;
    if (comp2 != null ? !comp2.equals(triple.comp2) : triple.comp2 != null) return false;
    if (comp3 != null ? !comp3.equals(triple.comp3) : triple.comp3 != null) return false;

    return true;
  }

  @Override
  public int hashCode()
  {
    // Combines the component hashes as (h1*31+h2)*31+h3, counting null as 0; this matches equals,
    // so equal triples hash alike.
    int result = (comp1 != null ? comp1.hashCode() : 0);
    result = 31 * result + (comp2 != null ? comp2.hashCode() : 0);
    result = 31 * result + (comp3 != null ? comp3.hashCode() : 0);
    return result;
  }

  @Override
  public String toString()
  {
    return "(" + comp1 + ", " + comp2 + ", " + comp3 + ")";
  }
}
