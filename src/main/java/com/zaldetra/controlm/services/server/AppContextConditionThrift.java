/*
 * Matches exactly when AppContextConditionCorba does not, so exactly one of the two client setups
 * is chosen.
 */
package com.zaldetra.controlm.services.server;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class AppContextConditionThrift implements Condition {
		
		@Override
	    public boolean matches(final ConditionContext context, final AnnotatedTypeMetadata metadata) {
			Condition cond = new AppContextConditionCorba();
			// Null arguments work because the CORBA condition never reads its context or metadata.
			return !cond.matches(null, null);
		}

}
