package com.welnetia.member.sdk.manager.membership;

/**
 * Factory class for {@link MemberApi} interface.
 */
public class MemberApiFactory {
	/**
	 * Single shared instance for the process, created lazily without synchronisation, so early
	 * concurrent calls could build two.
	 */
	private static MemberApi membershipApi;
	private MemberApiFactory() {}

	/**
	 * Gets the instance.
	 * 
	 * @return Returns the {@link MemberApi} instance.
	 */
	public static MemberApi getInstance() {
		// Callers all get the same MemberApiImpl, so any state it holds is shared.
		if (membershipApi == null) {
			membershipApi = new MemberApiImpl();
		}
		return membershipApi;
	}
}
