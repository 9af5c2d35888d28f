package com.garvivex.android.chameleon.contextualization.providers;

import com.garvivex.android.chameleon.contextualization.ContextAgent;

/**
 * Network context provider. It uses the default behaviour of {@link BaseContextProvider}.
 */
public class NetworkContextProvider extends BaseContextProvider {

	/**
	 * Class constructor
	 * @param agent	Owner agent
	 */
	public NetworkContextProvider(ContextAgent agent) {
		// Keeps the base defaults: type 0, synchronous, and a null score for any rules.
		super(agent);
	}
}
