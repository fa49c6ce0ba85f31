/*
 * Keeps a static table that pairs each extension version with the native-app, cache and web signer
 * versions that go with it. The static block fills it with four entries through the nested
 * builder, whose build hands its own lists to the list constructor. The compatibility check scans
 * this table for an exact extension match, then looks for the native version in that entry's list.
 * Versions are compared as whole strings and never ordered. main prints the table as JSON.
 */
package br.jus.trt3.util.version;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

public class VersaoCompativel {

	/**
	 * Defaults give an empty version and empty lists; the array constructor appends into these
	 * lists, while the list constructor replaces them.
	 */
	private String versaoExtensao = "";
	private List<String> versoesCompativeisAppNativa = new ArrayList<>();
	private List<String> versoesCompativeisCache = new ArrayList<>();
	private List<String> versoesCompativeisAssinadorWeb = new ArrayList<>();

	/**
	 * Stores the given lists themselves, not copies, so later changes to them show in this entry.
	 */
	public VersaoCompativel(String versaoExtensao, List<String> versoesCompativeisAppNativa,
			List<String> versoesCompativeisCache, List<String> versoesCompativeisAssinadorWeb) {
		super();
		this.versaoExtensao = versaoExtensao;
		this.versoesCompativeisAppNativa = versoesCompativeisAppNativa;
		this.versoesCompativeisCache = versoesCompativeisCache;
		this.versoesCompativeisAssinadorWeb = versoesCompativeisAssinadorWeb;
	}

	/**
	 * Copies each array element, duplicates included, into the default lists; a null array makes
	 * the loop throw NullPointerException.
	 */
	public VersaoCompativel(String versaoExtensao, String arrayVersoesCompativeisAppNativa[], String arrayVersoesCompativeisCache[],
			String arrayVersoesCompativeisAssinadorWeb[]) {
		super();
		this.versaoExtensao = versaoExtensao;
		for(String string : arrayVersoesCompativeisAppNativa) {
			this.versoesCompativeisAppNativa.add(string);
		}
		for(String string : arrayVersoesCompativeisCache) {
			this.versoesCompativeisCache.add(string);
		}
		for(String string : arrayVersoesCompativeisAssinadorWeb) {
			this.versoesCompativeisAssinadorWeb.add(string);
		}
	}

	public String getVersaoExtensao() {
		return versaoExtensao;
	}

	public void setVersaoExtensao(String versaoExtensao) {
		this.versaoExtensao = versaoExtensao;
	}

	public List<String> getVersoesCompativeisAppNativa() {
		return versoesCompativeisAppNativa;
	}

	public void setVersoesCompativeisAppNativa(List<String> versoesCompativeisAppNativa) {
		this.versoesCompativeisAppNativa = versoesCompativeisAppNativa;
	}

	public List<String> getVersoesCompativeisCache() {
		return versoesCompativeisCache;
	}

	public void setVersoesCompativeisCache(List<String> versoesCompativeisCache) {
		this.versoesCompativeisCache = versoesCompativeisCache;
	}

	public List<String> getVersoesCompativeisAssinadorWeb() {
		return versoesCompativeisAssinadorWeb;
	}

	public void setVersoesCompativeisAssinadorWeb(List<String> versoesCompativeisAssinadorWeb) {
		this.versoesCompativeisAssinadorWeb = versoesCompativeisAssinadorWeb;
	}

	public static class VersaoCompativelBuilder {
		private String versaoExtensao = "";
		private List<String> versoesCompativeisAppNativa = new ArrayList<>();
		private List<String> versoesCompativeisCache = new ArrayList<>();
		private List<String> versoesCompativeisAssinadorWeb = new ArrayList<>();

		public VersaoCompativel build() {
			return new VersaoCompativel(versaoExtensao, versoesCompativeisAppNativa, versoesCompativeisCache,
					versoesCompativeisAssinadorWeb);
		}

		public VersaoCompativelBuilder versaoExtensao(String versao) {
			versaoExtensao = versao;
			return this;
		}

		public VersaoCompativelBuilder versaoCompativelAppNativa(String versao) {
			versoesCompativeisAppNativa.add(versao);
			return this;
		}

		/**
		 * Appends in array order and keeps duplicates: {"1.2.0", "1.2.0"} adds two entries.
		 */
		public VersaoCompativelBuilder versaoCompativelAppNativa(String[] versoes) {
			for (String versao : versoes) {
				versoesCompativeisAppNativa.add(versao);
			}
			return this;
		}

		public VersaoCompativelBuilder versaoCompativelCache(String versao) {
			versoesCompativeisCache.add(versao);
			return this;
		}

		public VersaoCompativelBuilder versaoCompativelCache(String[] versoes) {
			for (String versao : versoes) {
				versoesCompativeisCache.add(versao);
			}

			return this;
		}

		public VersaoCompativelBuilder versaoCompativelAssinadorWeb(String versao) {
			versoesCompativeisAssinadorWeb.add(versao);
			return this;
		}

		public VersaoCompativelBuilder versaoCompativelAssinadorWeb(String[] versoes) {
			for (String versao : versoes) {
				versoesCompativeisAssinadorWeb.add(versao);
			}
			return this;
		}
	}

	/**
	 * Static initializers run in source order, so this list exists before the block below calls
	 * the getter. The getter returns this live list, so additions by any caller change later
	 * lookups.
	 */
	private static List<VersaoCompativel> versoesCompativeis = new ArrayList<>();
	static {
		VersaoCompativelBuilder builder = new VersaoCompativelBuilder();
		VersaoCompativel versao = builder.versaoExtensao("1.1.0.100")
				.versaoCompativelAppNativa("1.1.0.100")
				.versaoCompativelAppNativa("1.1.1")
				.versaoCompativelAppNativa("1.2.0.100")
				.versaoCompativelAppNativa("1.2.0")
				.versaoCompativelCache("1.5.0")
				.versaoCompativelAssinadorWeb("1.3.0")
				.build();
		getVersoesCompativeis().add(versao);
		
		// Each entry needs a new builder because build hands over the builder's own lists;
		// appending to the old builder would also change the entry already added.
		builder = new VersaoCompativelBuilder();
		versao = builder.versaoExtensao("1.1.1")
				.versaoCompativelAppNativa("1.1.0.100")
				.versaoCompativelAppNativa("1.1.1")
				.versaoCompativelAppNativa("1.2.0.100")
				.versaoCompativelAppNativa("1.2.0")
				.versaoCompativelCache("1.5.0")
				.versaoCompativelAssinadorWeb("1.3.0")
				.build();
		getVersoesCompativeis().add(versao);

		// These entries list only their own version, which the exact-equality check already
		// accepts.
		builder = new VersaoCompativelBuilder();
		versao = builder.versaoExtensao("1.2.0.100")
				.versaoCompativelAppNativa("1.2.0.100")
				.versaoCompativelCache("1.5.0")
				.versaoCompativelAssinadorWeb("1.3.0")
				.build();
		getVersoesCompativeis().add(versao);

		builder = new VersaoCompativelBuilder();
		versao = builder.versaoExtensao("1.2.0")
				.versaoCompativelAppNativa("1.2.0")
				.versaoCompativelCache("1.5.0")
				.versaoCompativelAssinadorWeb("1.3.0")
				.build();
		getVersoesCompativeis().add(versao);
	}

	/**
	 * Serializes the table with Gson's defaults, which use field names as JSON keys, and prints it
	 * to standard output.
	 */
	public static void main(String[] args) {
		Gson gson = new GsonBuilder().create();

		String mensagemResultado = gson.toJson(getVersoesCompativeis());
		System.out.println(mensagemResultado);
	}

	public static List<VersaoCompativel> getVersoesCompativeis() {
		return versoesCompativeis;
	}

	/**
	 * Replaces the whole table, so later lookups see only the new list.
	 */
	public static void setVersoesCompativeis(List<VersaoCompativel> versoesCompativeis) {
		VersaoCompativel.versoesCompativeis = versoesCompativeis;
	}
}
