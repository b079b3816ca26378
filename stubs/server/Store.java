package server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's back-end web service, which cannot be had here: its in-memory state.
 * The content that staff would enter is read from data.txt (its head describes the line format):
 * records by kind, and the "param" lines as name/value pairs. What users do is kept in tables of
 * rows, each row a map of field name to text with a "PNo" numbered per table from 1 (tables: user,
 * accessToken, refreshToken, loginGuid, passwordReset, advice, scoreLog, runLog, readLog, deviceSetup,
 * deviceLocation, trace, question, questionImage, comment, commentImage, commentAttitude, favorite,
 * callLicense, push, pushRead, chat, lawyerApply, lawyerImage, entrust, entrustImage, entrustLawyer,
 * entrustCall, injuryVisit, injuryVisitImage, videoPosition, reward, crashLog).
 * SMS check codes are kept per mobile. Callers hold the Store's lock (StandInServer does).
 */
class Store {
	private final Map<String, List<String[]>> content = new HashMap<>();
	private final Map<String, String> params = new LinkedHashMap<>();
	private final Map<String, List<Map<String, String>>> tables = new HashMap<>();
	private final Map<String, Integer> lastPNo = new HashMap<>();
	/** mobile or login name -> {code, time sent in ms} */
	final Map<String, String[]> codes = new HashMap<>();

	Store(Path dataFile) throws IOException {
		for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|", -1);
			String[] rec = new String[f.length - 1];
			for (int i = 1; i < f.length; i++)
				rec[i - 1] = f[i].trim().replace("\\n", "\n");
			if (f[0].equals("param"))
				params.put(rec[0], rec[1]);
			else
				content.computeIfAbsent(f[0], k -> new ArrayList<>()).add(rec);
		}
	}

	/** The data.txt records of one kind (fields after the kind), in file order. */
	List<String[]> content(String kind) {
		return content.getOrDefault(kind, new ArrayList<>());
	}

	/** The first record of a kind whose field i equals value, or null. */
	String[] content(String kind, int i, String value) {
		for (String[] rec : content(kind))
			if (rec[i].equals(value))
				return rec;
		return null;
	}

	String param(String name) {
		String v = params.get(name);
		if (v == null)
			throw new IllegalStateException("data.txt has no param " + name);
		return v;
	}

	/** Sets a parameter as a "param" line of data.txt would. */
	void setParam(String name, String value) {
		params.put(name, value);
	}

	List<Map<String, String>> rows(String table) {
		return tables.computeIfAbsent(table, k -> new ArrayList<>());
	}

	/** Adds a row with the next PNo of the table and the given field/value pairs. */
	Map<String, String> insert(String table, Object... fieldValues) {
		int pno = lastPNo.merge(table, 1, Integer::sum);
		Map<String, String> row = new LinkedHashMap<>();
		row.put("PNo", String.valueOf(pno));
		for (int i = 0; i < fieldValues.length; i += 2)
			row.put((String) fieldValues[i], String.valueOf(fieldValues[i + 1]));
		rows(table).add(row);
		return row;
	}

	/** The rows whose field equals value, in insertion order. */
	List<Map<String, String>> where(String table, String field, Object value) {
		List<Map<String, String>> list = new ArrayList<>();
		for (Map<String, String> row : rows(table))
			if (String.valueOf(value).equals(row.get(field)))
				list.add(row);
		return list;
	}

	Map<String, String> find(String table, String field, Object value) {
		List<Map<String, String>> list = where(table, field, value);
		return list.isEmpty() ? null : list.get(0);
	}

	int count(String table, String field, Object value) {
		return where(table, field, value).size();
	}
}
