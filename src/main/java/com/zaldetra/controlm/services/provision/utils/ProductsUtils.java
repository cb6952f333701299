/*
 * Classifies product package strings by fixed codes: a substring match for agent packages, and
 * prefix matches for GA and fix pack. The upgrade check is computed once, from the first product
 * passed, and stored in a shared static. Later calls return that stored result whatever their
 * argument.
 */
package com.zaldetra.controlm.services.provision.utils;

import com.zaldetra.controlm.services.provision.helpers.AgentHelper;
import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;

public class ProductsUtils
{
	private static final ProvisionLogger log = 
			ProvisionLogger.getLogger(ProductsUtils.class.getName());

	public final static String GA_CODE = "DR";
	public final static String FP_CODE = "PA";
	public final static String AGENT_DR = "KAI";
	public final static String ONE_AG_DR = "FZ";
	public final static String CTM_DR = "CTV";

	public static Boolean isUprgadeCache;
	/**
	 * @param product the product string
	 * @return true if the string is a agent installation package
	 */
	public static boolean isAgent(String product){
		return product.contains(AGENT_DR);
	}
	public static boolean isGa(String product){
		return product.startsWith(GA_CODE);
	}
	public static boolean isfixPack(String product){
		return product.startsWith(FP_CODE);
	}
	public static boolean isUpgrade(String product){
		if(isUprgadeCache==null){
			log.debug("1st time check upgrade, will be saved in cache");
			int firstDot = product.indexOf(".");
			// Takes the three characters before the first dot as the product code, so "ABCXYZ.tar"
			// gives "XYZ". A missing dot, or a dot within the first three characters, throws
			// StringIndexOutOfBoundsException.
			String prodCode = product.substring(firstDot-3, firstDot);
			log.debug("prod code is:{}",prodCode);
			isUprgadeCache = isfixPack(product) || AgentHelper.isProductInstalled(prodCode);
		}
		log.debug("is upgrade: {}",isUprgadeCache);
		return isUprgadeCache;

	}
}
