/*
 * A JAX-RS body reader and writer that handles every entity type except String with one Gson
 * instance, decoding and encoding as UTF-8. Jersey calls isReadable or isWriteable before readFrom
 * or writeTo. Declining String leaves plain strings to Jersey's built-in providers. Both
 * directions prefer the generic type over the raw class.
 */
package br.jus.trt3.shodo.nativo.client.provider;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

/**
 * Lê e escreve entidades JAX-RS como JSON (UTF-8) com o Gson, pelos nomes dos campos.
 * Aceita qualquer Content-Type: servidores de configuração podem responder text/plain ou
 * application/octet-stream. Strings ficam com o leitor/escritor nativo do Jersey.
 */
@Provider
@Consumes(MediaType.WILDCARD)
@Produces(MediaType.WILDCARD)
public class GsonJerseyProvider implements MessageBodyReader<Object>, MessageBodyWriter<Object> {

	/**
	 * Gson is thread-safe, so one instance per provider serves concurrent requests.
	 */
	private final Gson gson = new Gson();

	@Override
	public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return type != String.class;
	}

	@Override
	public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException, WebApplicationException {
		Reader reader = new InputStreamReader(entityStream, StandardCharsets.UTF_8);
		// genericType keeps type arguments, so for a List of some VO Gson builds elements of that
		// VO class instead of maps. The raw class is used only when genericType is null.
		return gson.fromJson(reader, genericType != null ? genericType : type);
	}

	@Override
	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return type != String.class;
	}

	@Override
	public long getSize(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		// -1 tells the JAX-RS runtime that the length is unknown, so the runtime sizes or chunks
		// the body itself.
		return -1;
	}

	@Override
	public void writeTo(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
		Writer writer = new OutputStreamWriter(entityStream, StandardCharsets.UTF_8);
		gson.toJson(t, genericType != null ? genericType : type, writer);
		// The flush pushes the writer's buffered characters into entityStream. The stream itself
		// stays open for the runtime to finish.
		writer.flush();
	}
}
