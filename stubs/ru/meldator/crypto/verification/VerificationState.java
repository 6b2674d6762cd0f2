// Stand-in for the maker's CMS library, which cannot be had: the outcome of the self-check.
package ru.meldator.crypto.verification;

public enum VerificationState {
	OK,
	FAILED
}
