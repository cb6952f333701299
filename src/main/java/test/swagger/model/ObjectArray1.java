/*
 * Binds a bare JSON array whose elements map to ObjectSimple1.
 */
package test.swagger.model;

import java.util.ArrayList;

/**
 * An array of simple objects.
 */
public class ObjectArray1 extends ArrayList<ObjectSimple1> {
  private static final long serialVersionUID = 1L;
}
