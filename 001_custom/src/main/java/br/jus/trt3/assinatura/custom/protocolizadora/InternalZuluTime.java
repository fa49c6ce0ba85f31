/*
 * Holds a UTC instant in a Calendar, built either by parsing a genTime string such as
 * 20061012191758.6Z or from separate fields with a one-based month. getString writes it back in
 * the same layout with exactly three fraction digits. The Fuso methods work on a clone shifted by
 * a number of hours, so the stored value is left alone. The field getters and setters read and
 * change the stored calendar directly, using Calendar's zero-based month.
 */
package br.jus.trt3.assinatura.custom.protocolizadora;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Representa um instante em UTC no formato Zulu usado pelos carimbos de tempo,
 * por exemplo 20061012191758.6Z (segundos com até 6 casas decimais, das quais
 * apenas as 3 primeiras são consideradas como milissegundos).
 * 
 */
class InternalZuluTime {
	
	private static final Log log = LogFactory.getLog(InternalZuluTime.class);
	
	/**
	 * Always UTC; toCalendar hands out this same instance, so changes made through it or through
	 * the setters are shared.
	 */
	private Calendar calendar;

	/**
	 * Construtor
	 * 
	 * @param time
	 * @throws InternalCarimboDeTempoException
	 */
	public InternalZuluTime(String time) throws InternalCarimboDeTempoException {
		log.trace(">>> InternalZuluTime(String)");		
		this.calendar = new GregorianCalendar();		
		log.trace("time = " + time);		
		// Groups 1 to 6 are year to second. Group 7 is the optional fraction, group 8 its first
		// one to three digits, and group 9 any further digits, which are dropped.
		Pattern zuluPattern = Pattern
				.compile("(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\.(\\d{1,3})(\\d{0,3}))?Z");
		Matcher match = zuluPattern.matcher(time);
		if(!match.matches())
			throw new InternalCarimboDeTempoException("O timestamp "+time+" não está no formato esperado");
		
		int ano = Integer.parseInt(match.group(1));
		int mes = Integer.parseInt(match.group(2));		
		int dia = Integer.parseInt(match.group(3));		
		int hora = Integer.parseInt(match.group(4));		
		int minuto = Integer.parseInt(match.group(5));		
		int segundo = Integer.parseInt(match.group(6));
		int milisegundo = 0;
		if (match.group(7) != null) {
			String strMili = match.group(8);
			while(strMili.length()<3) strMili += "0"; // Popula milisegundos para sempre ter 3 dígitos
			milisegundo = Integer.parseInt(strMili);
			log.debug("_milisegundo = " + milisegundo);
		}
		// Replaces the calendar made above with a UTC one, so the parsed fields are taken as UTC
		// rather than the default zone.
		this.calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Calendar months are zero-based, hence mes-1. The regex checks only digit counts and the
		// calendar is lenient by default, so a month of 13 rolls over into January of the next
		// year.
		this.calendar.set(ano, mes-1, dia, hora, minuto, segundo);
		// The six-argument set leaves MILLISECOND untouched, so without this line it would keep
		// the current time's value from getInstance.
		this.calendar.set(Calendar.MILLISECOND, milisegundo);
	}
	
	/**
	 * Construtor
	 * 
	 * @param ano
	 * @param mes
	 * @param dia
	 * @param hora
	 * @param minuto
	 * @param segundos
	 * @param milisegundos
	 */
	public InternalZuluTime(int ano, int mes, int dia, int hora, int minuto, int segundos, int milisegundos){
		this.calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Takes the same one-based month as the parsing constructor.
		this.calendar.set(ano, mes-1, dia, hora, minuto, segundos);
		this.calendar.set(Calendar.MILLISECOND, milisegundos);
	}
	
	/**
	 * Retorna a string
	 * 
	 * @return String
	 */
	public String getString(){
		return getString(this.calendar);
	}
	
	public static String getString(Calendar calendar){
		// Always writes a fraction: 5 ms prints as .005 and 0 ms as .000, so a string parsed
		// without a fraction comes back with one.
		String retorno = "" + 
			converte(calendar.get(Calendar.YEAR), 4) + 
			converte(calendar.get(Calendar.MONTH) + 1, 2) +
			converte(calendar.get(Calendar.DAY_OF_MONTH), 2) + 
			converte(calendar.get(Calendar.HOUR_OF_DAY), 2) + 
			converte(calendar.get(Calendar.MINUTE), 2) +
			converte(calendar.get(Calendar.SECOND), 2) + 
			"." + 
			converte(calendar.get(Calendar.MILLISECOND), 3) +
			"Z";
		
		return retorno;
	}
		
	public Calendar toCalendar(){
		return this.calendar;
	}
	
	/**
	 * Retorna a string com o fuso aplicado
	 * 
	 * @param fuso
	 * 
	 * @return String
	 */
	public String getStringFuso(final int fuso){
		// The clone keeps the stored instant unchanged. add moves it by fuso hours across day
		// boundaries, so 19:17 with fuso -3 prints 16:17, still ending in Z.
		GregorianCalendar calendarClone = (GregorianCalendar)this.calendar.clone();
		calendarClone.add(Calendar.HOUR_OF_DAY, fuso);
		return getString(calendarClone);		
	}
	
	/**
	 * Retona a data do fuso
	 * 
	 * @param fuso
	 * @return Date
	 */
	public Date getDataFuso(final int fuso){
		GregorianCalendar calendarClone = (GregorianCalendar)this.calendar.clone();
		calendarClone.add(Calendar.HOUR_OF_DAY, fuso);
		// The returned Date is a different instant, moved by fuso hours from the stored one.
		return calendarClone.getTime();
	}
	
	
	public int getHora(){
		return this.calendar.get(Calendar.HOUR_OF_DAY);
	}
	
	public void setHora(int hora){
		this.calendar.set(Calendar.HOUR_OF_DAY,hora);
	}
	
	/**
	 * Returns the zero-based Calendar month, unlike the one-based month the constructors take;
	 * setMes expects the same zero-based value.
	 */
	public int getMes(){
		return this.calendar.get(Calendar.MONTH);
	}
	
	public void setMes(int mes){
		this.calendar.set(Calendar.MONTH, mes);
	}
	
	public int getMilisegundo(){
		return this.calendar.get(Calendar.MILLISECOND);
	}
	
	public void setMilisegundo(int milisegundo){
		this.calendar.set(Calendar.MILLISECOND, milisegundo);
	}
	
	public int getMinuto(){
		return this.calendar.get(Calendar.MINUTE);
	}
	
	public void setMinuto(int minuto){
		this.calendar.set(Calendar.MINUTE, minuto);
	}
	
	public int getSegundo(){
		return this.calendar.get(Calendar.SECOND);
	}
	
	public void setSegundo(int segundo){
		this.calendar.set(Calendar.SECOND, segundo);
	}
	
	public int getAno(){
		return this.calendar.get(Calendar.YEAR);
	}
	
	public void setAno(int ano){
		this.calendar.set(Calendar.YEAR, ano);
	}
	
	public int getDia(){
		return this.calendar.get(Calendar.DAY_OF_MONTH);
	}
	
	public void setDia(int dia){
		this.calendar.set(Calendar.DAY_OF_MONTH, dia);
	}
	
	/**
	 * Acrescenta zeros a esquerda
	 * 
	 * @param valor
	 * @param tam
	 * @return String
	 */
	private static String converte(int valor, int tam){
		String ret = String.valueOf(valor);
		// Only pads on the left; a value longer than tam, such as a five-digit year, comes back
		// whole.
		while(ret.length()<tam)
			ret = "0".concat(ret);
		return ret;
	}
}
