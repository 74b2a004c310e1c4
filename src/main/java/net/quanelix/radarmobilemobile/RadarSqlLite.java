package net.quanelix.radarmobilemobile;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates table_radar, with the columns in the order RadarBDD reads them.
 */
public class RadarSqlLite extends SQLiteOpenHelper {

	private static final String CREATE_BDD = "CREATE TABLE table_radar ("
			+ "ID INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "DPT TEXT, "
			+ "MARQUE TEXT, "
			+ "TYPE TEXT, "
			+ "COULEUR TEXT, "
			+ "PLAQUE TEXT, "
			+ "PHOTO TEXT);";

	public RadarSqlLite(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		//on créé la table à partir de la requête écrite dans la variable CREATE_BDD
		db.execSQL(CREATE_BDD);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//la liste est rechargée depuis le serveur : on supprime la table et on la recrée
		db.execSQL("DROP TABLE IF EXISTS table_radar;");
		onCreate(db);
	}
}
