/*
 * Callback the decoder invokes for each message it fully decodes.
 */
package com.dalbemex.forest.core.message.codec;

import com.dalbemex.forest.core.message.CoreMessage;

public interface CoreMessageDecoderEvents {
	public void onCoreMessageDecoded(CoreMessage message);
}
