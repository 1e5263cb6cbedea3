/*
 * Describes a prompt: the wrapper eagerly creates one Inner holding the prompt id and text, arrays
 * of PromptMp3 and CallMp3 entries, caller details, a duration, playback settings for the call
 * audio and a screen id. Its toString gathers every field into one readable string.
 */
package com.ixbenix.rock95.android.json;

public class PromptResponse {
	
	private Inner prompt = new Inner();
	
	public void setPrompt(Inner prompt) {
		this.prompt = prompt;
	}

	public Inner getPrompt() {
		return prompt;
	}
	
	public class Inner {

		private String prompt_id;
		private String text;
		private PromptMp3[] prompt_mp3;
		private String caller_id;
		private String caller_image;
		private CallMp3[] call_mp3;
		/**
		 * The duration is kept as a string, so any numeric use needs parsing by the caller.
		 */
		private String prompt_duration;
		private String caller_callback_number;
		/**
		 * This is a primitive boolean, so it reads false when never set.
		 */
		private boolean auto_play_call_mp3;
		private String play_call_mp3_action;
		
		private String screen_id;

		public PromptMp3[] getPrompt_mp3() {
			return prompt_mp3;
		}
		public void setPrompt_mp3(PromptMp3[] prompt_mp3) {
			this.prompt_mp3 = prompt_mp3;
		}
		public CallMp3[] getCall_mp3() {
			return call_mp3;
		}

		public void setCall_mp3(CallMp3[] call_mp3) {
			this.call_mp3 = call_mp3;
		}	
		public String getPrompt_id() {
			return prompt_id;
		}
		public void setPrompt_id(String prompt_id) {
			this.prompt_id = prompt_id;
		}
		public String getText() {
			return text;
		}
		public void setText(String text) {
			this.text = text;
		}
		
		public String getCaller_id() {
			return caller_id;
		}

		public void setCaller_id(String caller_id) {
			this.caller_id = caller_id;
		}

		public String getCaller_image() {
			return caller_image;
		}

		public void setCaller_image(String caller_image) {
			this.caller_image = caller_image;
		}

		public String getPrompt_duration() {
			return prompt_duration;
		}

		public void setPrompt_duration(String prompt_duration) {
			this.prompt_duration = prompt_duration;
		}
		
		public String getCaller_callback_number() {
			return caller_callback_number;
		}

		public void setCaller_callback_number(String caller_callback_number) {
			this.caller_callback_number = caller_callback_number;
		}

		public boolean isAuto_play_call_mp3() {
			return auto_play_call_mp3;
		}

		public void setAuto_play_call_mp3(boolean auto_play_call_mp3) {
			this.auto_play_call_mp3 = auto_play_call_mp3;
		}

		public String getPlay_call_mp3_action() {
			return play_call_mp3_action;
		}

		public void setPlay_call_mp3_action(String play_call_mp3_action) {
			this.play_call_mp3_action = play_call_mp3_action;
		}	
		
		public void setScreen_id(String screen_id) {
			this.screen_id = screen_id;
		}

		public String getScreen_id() {
			return screen_id;
		}		
		
		/**
		 * Both arrays must be non-null before this is called: each for-each loop reads its array
		 * directly, and a null array throws NullPointerException.
		 */
		@Override
		public String toString() {
			// Each mp3 is followed by ", ", so entries "a" and "b" give "a, b, " with a trailing
			// separator, and an empty array gives "".
			String promptMp3String = "";
			for (PromptMp3 prompt_mp3 : prompt_mp3) {
				promptMp3String += prompt_mp3.getMp3() + ", ";
			}
			String callMp3String = "";
			for (CallMp3 call_mp3 : call_mp3) {
				callMp3String += call_mp3.getMp3() + ", ";
			}
			// Each label is followed by a newline before its value, so the result spans several
			// lines, for example "prompt_id = \n42".
			return "Prompt object: prompt_id = \n" + prompt_id
					+ ", text = \n" + text + ", prompt_mp3 = \n"
					+ promptMp3String + ", caller_id = \n" + caller_id
					+ ", caller_image = \n" + caller_image + ", call_mp3 = \n"
					+ callMp3String + ", prompt_duration = \n" + prompt_duration
					+ ", caller_callback_number = \n" + caller_callback_number
					+ ", auto_play_call_mp3 = \n" + auto_play_call_mp3
					+ ", play_call_mp3_action = \n" + play_call_mp3_action
					+ ", screen_id = \n" + screen_id;
		}
	}
}
