/*
 * Package-private holder of a url with start and end int positions.
 */
package com.bratanor.custom.objects;

class LinkSpec {
	String url;
	int start;
	int end;
}
