/*
 * Jackson writes this ArrayList subclass as a bare JSON array.
 */
package io.swagger.model;

import java.util.ArrayList;

/**
 * The servers API answer: a JSON array of servers.
 */
public class CtmDetailsList extends ArrayList<CtmDetails> {
  private static final long serialVersionUID = 1L;
}
