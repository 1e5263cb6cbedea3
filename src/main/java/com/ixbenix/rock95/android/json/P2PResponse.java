/*
 * Wraps one PromptResponse under the name prompt, which is null until set.
 */
package com.ixbenix.rock95.android.json;

public class P2PResponse {
	private PromptResponse prompt;

	public void setPrompt(PromptResponse prompt) {
		this.prompt = prompt;
	}

	public PromptResponse getPrompt() {
		return prompt;
	}
}
