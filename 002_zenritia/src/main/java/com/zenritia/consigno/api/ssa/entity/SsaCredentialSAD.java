/*
 * Holds a signing authorization value with a lifetime and a signature budget, both judged against
 * a clock fixed at construction. The creation time is read once in the constructor; isExpired
 * compares it plus expiresIn seconds with the clock's current time, and isValid also requires
 * signatures left, which setMaxSignatures refills and removeOneAvailableSignature lowers by one.
 */
package com.zenritia.consigno.api.ssa.entity;

import java.time.Clock;
import java.time.LocalDateTime;

public class SsaCredentialSAD {
	
	/**
	 * Falls back to the system default clock when null is passed; a fixed clock makes expiry
	 * checks repeatable.
	 */
	private final Clock referenceClock;
	
	private final LocalDateTime creationDate;
	private String sad;
	private int expiresIn;
	private LocalDateTime expirationDateTime;
	private int maxSignatures;
	private int availableSignatures;
	
	public SsaCredentialSAD() {
		this(null);
	}
	
	public SsaCredentialSAD(Clock clock) {
		if(clock == null)
			clock = Clock.systemDefaultZone();
		this.referenceClock = clock;
		this.creationDate = LocalDateTime.now(referenceClock);
	}
	
	public int getExpiresIn() {
		return expiresIn;
	}
	
	public void setExpiresIn(int expiresIn) {
		this.expiresIn = expiresIn;
	}
	
	public String getSad() {
		return sad;
	}
	
	public void setSad(String sad) {
		this.sad = sad;
	}
	
	public void setExpiration(LocalDateTime expirationDateTime) {
		this.expirationDateTime = expirationDateTime;
	}
	
	/**
	 * Also resets availableSignatures, so calling it again restores the full budget.
	 */
	public void setMaxSignatures(int maxSignatures) {
		this.maxSignatures = maxSignatures;
		this.availableSignatures = maxSignatures;
	}
	
	public boolean isExpired() {
		boolean isExpired = false;
		// Example: created at 10:00:00 with expiresIn 60, it is not expired at exactly 10:01:00,
		// only after.
		if(creationDate.plusSeconds(expiresIn).isBefore(LocalDateTime.now(referenceClock)))
			isExpired = true;
		return isExpired;
	}
	
	public int getAvailableSignatures() {
		return availableSignatures;
	}
	
	public int removeOneAvailableSignature() {
		// Post-decrement returns the count before subtracting: from 1 it returns 1 and leaves 0.
		return availableSignatures--;
	}
	
	public boolean hasAvailableSignatures() {
		return availableSignatures > 0;
	}
	
	public boolean hasEnoughAvailableSignatures(int requestedSignatures) {
		// The check is greater than or equal. With 2 available and 2 requested, it returns true.
		return availableSignatures >= requestedSignatures;
	}
	
	public boolean isValid() {
		return hasAvailableSignatures() && !isExpired();
	}
}
