// Stand-in for the Sina Weibo SDK's TextObject (the SDK is not served here): the text of a post.
package com.sina.weibo.sdk.api;

public class TextObject {
	public String text;
}
