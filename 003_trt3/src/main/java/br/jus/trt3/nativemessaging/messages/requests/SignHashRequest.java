package br.jus.trt3.nativemessaging.messages.requests;

public class SignHashRequest {

	private String password;
	private String hash;
	private String certificadoDN;

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getCertificadoDN() {
		return certificadoDN;
	}

	public void setCertificadoDN(String certificadoDN) {
		this.certificadoDN = certificadoDN;
	}

	@Override
	public String toString() {
		// The password shows as "***" when set and as "null" when unset, so it never reaches the
		// output.
		return "{password=" +
				(password != null ? "***" : password) +
				", hash=" + hash +
				", certificadoDN=" + certificadoDN +
				"};";
	}

	/**
	 * Prints an empty request, which shows the masked format with all fields null.
	 */
	public static void main(String[] args) {
		SignHashRequest s = new SignHashRequest();
		System.out.println(s);
	}
}
