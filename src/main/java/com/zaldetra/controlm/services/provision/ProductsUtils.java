/*
 * Product-code constants plus two string tests: isAgent finds the agent code anywhere in the
 * product, isGa only at its start.
 */
package com.zaldetra.controlm.services.provision;

public class ProductsUtils {

  public static final String GA_CODE = "DR";

  public static final String FP_CODE = "PA";
  
  public static final String AGENT_DR = "KAI";
  
  // old agent code
  public static final String OLD_AGENT_DR = "NDN";

  // control-m server
  public static final String CTM_DR = "CTV";

  public static boolean isAgent(String product) {
    return product.contains(AGENT_DR);
  }

  public static boolean isGa(String product) {
    return product.startsWith(GA_CODE);
  }
  
}
