// Stand-in for the JSONException of the Java ME JSON library, which no registry serves.
// Unchecked, as org.json's is, which this stand-in hands on to.
package org.json.me;

public class JSONException extends org.json.JSONException {
	public JSONException(String message) {
		super(message);
	}
}
