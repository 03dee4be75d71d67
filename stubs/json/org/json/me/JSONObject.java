// Stand-in for the JSONObject of the Java ME JSON library, which no registry serves.
// What this library calls (new, put, getString, toString) is org.json's, which does the work.
package org.json.me;

public class JSONObject extends org.json.JSONObject {
}
