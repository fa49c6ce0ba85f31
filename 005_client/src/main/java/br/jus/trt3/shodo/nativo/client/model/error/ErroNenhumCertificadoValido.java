/*
 * Turns a NenhumCertificadoValidoEncontradoException into an ERRO-level message, keeping the
 * certificate list the exception carries. The label is HTML meant for a JLabel: one item per
 * certificate found for the session CPF, or, when none were found, a hint to check the token or
 * card. The context pairs the CPF with a plain-text dump of the same certificates.
 */
package br.jus.trt3.shodo.nativo.client.model.error;

import br.jus.trt3.assinatura.api.Certificado;
import br.jus.trt3.shodo.nativo.client.model.ConfiguracaoSessaoAssinatura;
import br.jus.trt3.shodo.nativo.client.util.exception.NenhumCertificadoValidoEncontradoException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>Indica que não existe nenhum certificado válido para o CPF informado.</p>
 * 
 * 
 */
public class ErroNenhumCertificadoValido implements BaseErro {
	
	/** Certificados encontrados */
	private final List<Certificado> certificadosEncontrados;

	/**
	 * Construtor.
	 * 
	 * @param exception - exceção a ser apresentada.
	 */
	public ErroNenhumCertificadoValido(NenhumCertificadoValidoEncontradoException exception) {
		this.certificadosEncontrados = exception.getCertificadosEncontrados();
	}

	@Override
	public String montaLabelMensagem(ConfiguracaoSessaoAssinatura configuracao) {
		StringBuilder sb = new StringBuilder();
		// A null list and an empty list both take the "no certificate found" branch.
		if (this.certificadosEncontrados != null 
				&& !this.certificadosEncontrados.isEmpty()) {
		    sb.append("<html><p>Não foi possível validar os certificados para o CPF <b>").append(configuracao.getCpf()).append("</b></p>");
			// Uses the default locale's short date style to format each validity start and end
			// date.
			SimpleDateFormat df = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT);
			sb.append("<br/><p>Os certificados presentes atualmente são: </p><ul>");
			this.certificadosEncontrados.forEach(certEncontrado -> {
				sb.append("<li>")
					.append(certEncontrado.getNome())
					.append(", CPF ")
					.append(certEncontrado.getCpf())
					.append(", válido de ")
					.append(df.format(certEncontrado.getDataInicioValidade()))
					.append(" a ")
					.append(df.format(certEncontrado.getDataTerminoValidade()))
					.append(", emitido por ")
					.append(certEncontrado.getEmissorDN());
				// Only certificates whose status is not valid get a "situação" suffix with the
				// status code's description.
				if (!certEncontrado.getStatus().isValido()) {
					sb.append(", situação: ").append(certEncontrado.getStatus().getCodigoStatus().getDescricao());
				}
				sb.append("</li>");
			});
			sb.append("</ul>");
		} else {
			sb.append("<html><p>Não foi encontrado nenhum certificado para o CPF <b>").append(configuracao.getCpf()).append("</b>. Verifique se o token ou cartão está inserido no computador.</p>");
		}
		// The closing tag is added after either branch, so the result always begins with <html>
		// and ends with </html>.
		sb.append("</html>");
		return sb.toString();
	}

	@Override
	public SeveridadeErro getSeveridade() {
		return SeveridadeErro.ERRO;
	}

	@Override
	public Map<String, String> montaContexto(ConfiguracaoSessaoAssinatura configuracao) {
		Map<String, String> result = new HashMap<>();
		result.put("cpf", configuracao.getCpf());
		StringBuilder sb = new StringBuilder();
		// A null list still stores the key with an empty string. Two certificates give two
		// toString lines, each ending in a newline.
		if (this.certificadosEncontrados != null) {
			this.certificadosEncontrados.forEach(certEncontrado -> {
				sb.append(certEncontrado.toString()).append("\n");
			});
		}
		result.put("certificadosEncontrados", sb.toString());
		return result;
	}

}
