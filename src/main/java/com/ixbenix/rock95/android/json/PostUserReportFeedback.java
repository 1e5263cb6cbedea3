/*
 * Builds user report feedback: the wrapper eagerly creates one Inner holding app version, device
 * id, caller id and report type as strings.
 */
package com.ixbenix.rock95.android.json;

public class PostUserReportFeedback {
	private Inner user_report_feedback = new Inner();

	public Inner getUser_report_feedback() {
		return user_report_feedback;
	}

	public void setUser_report_feedback(Inner user_report_feedback) {
		this.user_report_feedback = user_report_feedback;
	}

	public class Inner {
		private String app_version;
		/**
		 * Here the device is named by device_id, while the other request classes in this package
		 * use phone_id, so the two property names are not interchangeable.
		 */
		private String device_id;
		private String caller_id;
		private String report_type;

		public String getApp_version() {
			return app_version;
		}

		public void setApp_version(String app_version) {
			this.app_version = app_version;
		}

		public String getDevice_id() {
			return device_id;
		}

		public void setDevice_id(String device_id) {
			this.device_id = device_id;
		}

		public String getCaller_id() {
			return caller_id;
		}

		public void setCaller_id(String caller_id) {
			this.caller_id = caller_id;
		}

		public String getReport_type() {
			return report_type;
		}

		public void setReport_type(String report_type) {
			this.report_type = report_type;
		}

	}
}
