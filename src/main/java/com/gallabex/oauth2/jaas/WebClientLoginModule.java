package com.gallabex.oauth2.jaas;

import com.gallabex.brirotra.ws.v1.wsvo.ParticipantWSVO;

import java.security.Principal;
import java.security.acl.Group;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

import org.jboss.security.SimpleGroup;
import org.jboss.security.SimplePrincipal;
import org.jboss.security.auth.spi.UsernamePasswordLoginModule;

/**
 * A LoginModule that takes the email and code entered by the user and checks them
 * against the participants of the event, loaded via {@link Rws}.
 */
public class WebClientLoginModule extends UsernamePasswordLoginModule {

    private Principal identity = null;

    /**
     * Initialize this LoginModule.
     * 
     * @param subject the Subject to be authenticated.
     * @param callbackHandler a CallbackHandler for acquiring the end user's identity and credential
     * @param sharedState state shared with other configured LoginModules
     * @param options options specified in the login Configuration for this particular LoginModule.
     *    
     */
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options)
    {
    	super.initialize(subject, callbackHandler, sharedState, options);

    	System.out.println("WebClientLoginModule.initialize(0) principalClassName=" + principalClassName);

        /*
        If the principalClass option is specified, use it as the new principalClassName value so that only
        one class file is needed.
        */
        principalClassName = (String) options.get("principalClass");
        
    	System.out.println("WebClientLoginModule.initialize(1) principalClassName=" + principalClassName);
        if( principalClassName == null ) {
        	principalClassName = WebClientPrincipal.class.getName();
        }

    	System.out.println("WebClientLoginModule.initialize(2) principalClassName=" + principalClassName);

        if( log.isTraceEnabled() ) {
            log.trace("WebClientLoginModule, principalClassName=" + principalClassName);
        }
    }

    protected String getUsersPassword() throws LoginException {
    	System.out.format("WebClientLoginModule.getUsersPassword(0) authenticating user '%s'\n", getUsername());
    	
    	Long event = 101364639599014L;
    	
    	String[] info = getUsernameAndPassword();
    	if( info != null && info.length == 2 ) {
	    	String email= info[0];
	    	String code = info[1];
	    	System.out.println("WebClientLoginModule.getUsersPassword(1) email=" + email + ", currentDirectory=" + System.getProperty("user.dir"));
	    	
	    	ParticipantWSVO participantWSVO = getParticipantByEventIdAndEmail(event, email, code);
	    	identity = getIdentity();
	    	
	    	if( identity != null ) {
	    		if( identity instanceof WebClientPrincipal ) {
	    			WebClientPrincipal webClientPrincipal = (WebClientPrincipal) identity;
	    			webClientPrincipal.setParticipantWSVO(participantWSVO);
	    		}
	    	}
	    	
	    	String participantPassword = participantWSVO == null ? null : participantWSVO.getParticipantVO().getVigenere2Code();
	    	System.out.println("WebClientLoginModule.getUsersPassword(2) participantPassword=" + (participantPassword == null ? null : "***"));
	    	return participantPassword;
    	}
    	return null;
    }

    /**
     * Get the role sets or roles the user has
     */
    @Override
	protected Group[] getRoleSets() throws LoginException {
		System.out.println("WebClientLoginModule.getRoleSets() principalClassName=" + principalClassName + ", username=" + getUsername());
		
		SimpleGroup group = new SimpleGroup("Roles");
		
        try {
        	group.addMember(new SimplePrincipal("rws_user"));
        }
        catch(Exception e) {
            throw new LoginException("Failed to create group member for group " + group);
        }
        
        return new Group[] { group };
	}
    
    

	public ParticipantWSVO getParticipantByEventIdAndEmail(Long eventId, String email, String password) {
    	if( eventId != null && email != null && !email.isEmpty() && password != null && !password.isEmpty() ) {
	        Rws rws = new Rws();
	        List<ParticipantWSVO> participantList = rws.getParticipantsByEventIdAndEmail(eventId, email);
	
	        // the participant is only accepted if exactly one participant matches the code
			if( participantList != null && !participantList.isEmpty() ) {
				int count = 0;
				ParticipantWSVO foundParticipant = null;
				for( ParticipantWSVO participant : participantList ) {
	            	System.out.println("WebClientLoginModule.getParticipantByEventIdAndEmail(1) vigenere2Code=" + (participant.getParticipantVO().getVigenere2Code() == null ? null : "***"));
	        		if( password.equals(participant.getParticipantVO().getVigenere2Code()) ) {
	        			count++;
	        			foundParticipant= participant;
	                	System.out.println("WebClientLoginModule.getParticipantByEventIdAndEmail(2) count=" + count + ", size=" + participantList.size());
	        		}
				}
				return count == 1 ? foundParticipant : null;
			}
    	}
		return null;
	}

}
