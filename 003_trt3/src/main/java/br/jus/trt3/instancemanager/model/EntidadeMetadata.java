/*
 * Base class for table metadata: subclasses supply the table name and fill columns with Collumn
 * descriptors in their constructors. getCollumns and getCollumnTypes project that list into
 * parallel lists of names and JDBC type codes, in column order. getID picks the single primary-key
 * column. Collumn is an inner class, so each instance belongs to an enclosing metadata object.
 */
package br.jus.trt3.instancemanager.model;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Classe que armazena os metadados de um tabela no banco.
 *
 */
public abstract class EntidadeMetadata {

	public abstract String getTableName();
	
	/**
	 * Each subclass constructor sets this list, and its order fixes the order of both projected
	 * lists. It stays null if a subclass never sets it, and both getters then return null.
	 */
	protected List<Collumn> columns;
	
	public List<String> getCollumns(){
		if (columns != null) {
			return columns.stream().map(x -> x.getCollumName()).collect(Collectors.toList());
		}
		return null;
		
	}
	
	public List<Integer> getCollumnTypes(){
		if (columns != null) {
			return columns.stream().map(x -> x.getDataType()).collect(Collectors.toList());
		}
		return null;
	}
	
	
	/**
	 * Throws RuntimeException when more than one column is a primary key. With no key column,
	 * pk.get(0) throws IndexOutOfBoundsException, and a null columns list gives
	 * NullPointerException.
	 */
	public Collumn getID(){
		List<Collumn> pk = columns.stream().filter(p -> p.isPrimarykey()).collect(Collectors.toList());
		if (pk.size() > 1){
			throw new RuntimeException("Chave primáriao composta ainda não é suportada");
		}
		return pk.get(0);
	}
	
	
	public class Collumn {
		
		public Collumn(String collumName, int dataType, int collumnSize, boolean primarykey) {
			// Short form: decimalDigits is -1, autoIncrement is false, and the column is nullable
			// exactly when it is not a primary key.
			this(collumName, dataType, collumnSize, primarykey, -1, !primarykey, false);
		}

		public Collumn(String collumName, int dataType, int collumnSize, boolean primarykey, int decimalDigits,
				boolean nullable, boolean autoIncrement) {
			
			this.collumName = collumName;
			this.dataType = dataType;
			this.collumnSize = collumnSize;
			this.decimalDigits = decimalDigits;
			this.nullable = nullable;
			this.autoIncrement = autoIncrement;
			this.primarykey = primarykey;
		}

		// Column name
		private String collumName;

		// Column data type
		private int dataType ;

		// Column SIZE
		private int collumnSize;

		// Number of digits to right of decimal
		private int decimalDigits;

		// Is column NULLABLE (default - true unless primary key)
		private boolean nullable;

		// Is ColumnAutoIncrement (default - false)
		private boolean autoIncrement;

		//primary key
		private boolean primarykey;
		
		
		public String getCollumName() {
			return collumName;
		}

		public void setCollumName(String collumName) {
			this.collumName = collumName;
		}

		public int getDataType() {
			return dataType;
		}

		public void setDataType(int dataType) {
			this.dataType = dataType;
		}

		public int getCollumnSize() {
			return collumnSize;
		}

		public void setCollumnSize(int collumnSize) {
			this.collumnSize = collumnSize;
		}

		public int getDecimalDigits() {
			return decimalDigits;
		}

		public void setDecimalDigits(int decimalDigits) {
			this.decimalDigits = decimalDigits;
		}

		public boolean isNullable() {
			return nullable;
		}

		public void setNullable(boolean nullable) {
			this.nullable = nullable;
		}

		public boolean isAutoIncrement() {
			return autoIncrement;
		}

		public void setAutoIncrement(boolean autoIncrement) {
			this.autoIncrement = autoIncrement;
		}

		public boolean isPrimarykey() {
			return primarykey;
		}

		public void setPrimarykey(boolean primarykey) {
			this.primarykey = primarykey;
		}
		
		
	}
		
	
}
