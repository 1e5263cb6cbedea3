// Stand-in for the Facebook SDK 3.x (com.facebook): HTTP methods of Graph API requests.
package com.facebook;

public enum HttpMethod {
	GET, POST, DELETE
}
