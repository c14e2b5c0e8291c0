// Stand-in for java.security.acl.Group, which the JDK removed in 14: PicketBox and
// WebClientLoginModule use it. It is loaded by the boot class loader (-Xbootclasspath/a).
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

public interface Group extends Principal {

	boolean addMember(Principal user);

	boolean removeMember(Principal user);

	boolean isMember(Principal member);

	Enumeration<? extends Principal> members();
}
