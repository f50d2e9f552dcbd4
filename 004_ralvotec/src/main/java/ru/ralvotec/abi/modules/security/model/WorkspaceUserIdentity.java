/*
 * Holds a user identity as a string map that must contain a type and a username and may carry
 * extra attributes. It can be built from those values or from WorkspaceWebAuthenticationDetails.
 * It can also be parsed from a composite string of key=value pairs separated by semicolons, and
 * toString writes that same format back.
 */
package ru.ralvotec.abi.modules.security.model;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import ru.ralvotec.abi.modules.security.services.impl.WorkspaceWebAuthenticationDetails;

public final class WorkspaceUserIdentity {

   private static final String PARAM_USERNAME = "username";
   private static final String PARAM_TYPE = "type";
   private final static Joiner.MapJoiner JOINER = Joiner.on(';').withKeyValueSeparator("=");
   /**
    * omitEmptyStrings drops empty segments, so a trailing or doubled semicolon is accepted.
    * Guava's map splitter throws IllegalArgumentException for an entry without exactly one = or
    * for a repeated key.
    */
   private final static Splitter.MapSplitter SPLITTER = Splitter.on(";").omitEmptyStrings().withKeyValueSeparator("=");
   private final Map<String, String> parameters = new HashMap<>();

   /**
    * type=form;username=u1;dept=7 yields three entries; parsing fails with NullPointerException if
    * type or username is absent.
    */
   private WorkspaceUserIdentity(final @Nonnull String compositeName) {
      Preconditions.checkNotNull(compositeName);
      this.parameters.putAll(SPLITTER.split(compositeName));
      Preconditions.checkNotNull(this.parameters.get(PARAM_TYPE),
            "Составное имя пользователя должно содержать тип аутентификатора");
      Preconditions.checkNotNull(this.parameters.get("username"),
            "Составное имя пользователя должно содержать тип аутентификатора");
   }

   private WorkspaceUserIdentity(final @Nonnull String type, final @Nonnull String username, final Map<String, String> attributes) {
      Preconditions.checkNotNull(type);
      Preconditions.checkNotNull(username);
      this.parameters.put(PARAM_TYPE, type);
      this.parameters.put(PARAM_USERNAME, username);
      if (attributes != null) {
         // Attributes are added after type and username, so an attributes map holding either key
         // overrides the explicit argument.
         this.parameters.putAll(attributes);
      }
   }

   public static WorkspaceUserIdentity fromString(final @Nonnull String compositeName) {
	  return new WorkspaceUserIdentity(compositeName);
   }
   
   public static WorkspaceUserIdentity fromDetails(final @Nonnull String type, final @Nonnull String username, final Map<String, String> attributes) {
	   return new WorkspaceUserIdentity(type, username, attributes);
	}

   public static WorkspaceUserIdentity fromDetails(final @Nonnull String type, final @Nonnull String username) {
	   return new WorkspaceUserIdentity(type, username, null);
   }
   
   public static WorkspaceUserIdentity fromDetails(final @Nonnull WorkspaceWebAuthenticationDetails details, final Map<String, String> attributes) {
	   return new WorkspaceUserIdentity(details.getType(), details.getUserName(), attributes);
   }

   public String getType() {
	   return this.parameters.get(PARAM_TYPE);
   }
   
	public String getUsername() {
		return this.parameters.get(PARAM_USERNAME);
	}
	
	public String getParameter(String name) {
		return this.parameters.get(name);
	}
   
   
   @Override
public String toString() {
	// HashMap order means keys may come out in a different order than they went in. fromString
	// still rebuilds the same map, provided no key or value contains ; or =.
	return JOINER.join(this.parameters);
}



}
