/*
 * Keeps the in-memory rule library of documents in step with a JSON copy in app-private storage
 * and with a remote rules service. loadData is the entry point: it answers from memory when
 * already loaded, otherwise reads the saved JSON, and falls back to the server when there is no
 * usable copy or a reload is forced. A server result is merged into the current library, saved,
 * and used to refresh the category data and the sorted list of visible documents. Most reads and
 * writes of library go through one lock object, while the visible list is guarded by its own
 * monitor.
 */
package app.rules;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import base.BaseRepository;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import dk.ixlaren.banedanmark.sikkerhed.CategoryRepository;
import dk.ixlaren.banedanmark.sikkerhed.models.Category;
import dk.ixlaren.banedanmark.sikkerhed.models.Document;
import dk.ixlaren.banedanmark.sikkerhed.models.Library;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import kotlin.NoWhenBranchMatchedException;

import org.apache.commons.io.IOUtils;

import reporting.ErrorReporter;
import reporting.ReportedException;

import result.Result;

import timber.log.Timber;

public final class RuleRepository extends BaseRepository {
	private final OkHttpClient httpClient;
	/**
	 * Name of the saved JSON in app-private storage, shared by readSavedJson and saveData.
	 */
	private final String fileName = "m.json";
	/**
	 * Visible documents in sorted order, rebuilt by updateVisibleDocuments and handed out as is by
	 * getDocuments(true).
	 */
	private final List<Document> visibleDocuments = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Guards library and its document list; deleteStaleFiles calls getDocumentById while
	 * mergeLibrary already holds it, which works because Java monitors are reentrant on the same
	 * thread.
	 */
	private final Object lock = new Object();
	private Library library = new Library();
	/**
	 * Set once a library came from disk or network; cleared at the start of every load not
	 * answered from memory, so a failed reload makes the next call try again.
	 */
	private boolean loaded;

    /**
     * Turns a JSON string into a Uri when reading the saved or fetched library.
     */
    private static final class UriDeserializer implements JsonDeserializer {
        @Override
        public Uri deserialize(final JsonElement src, final Type srcType, final JsonDeserializationContext context) {
            final var uri = Uri.parse(src.getAsString());
            return uri;
        }
    }

    /**
     * Writes a Uri as its string form, so saved files read back through UriDeserializer.
     */
    private static final class UriSerializer implements JsonSerializer {
        @Override
        public JsonElement serialize(final Object src, final Type typeOfSrc, final JsonSerializationContext context) {
            return toJsonTree((Uri) src, typeOfSrc, context);
        }

        public JsonElement toJsonTree(final Uri src, final Type typeOfSrc, final JsonSerializationContext context) {
            return new JsonPrimitive(src.toString());
        }
    }

    public RuleRepository() {
        super();
        // A read or connect that takes over 30 seconds ends in an IOException, which
        // fetchFromServer turns into a Failure.
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
		builder.readTimeout(30, TimeUnit.SECONDS);
        builder.connectTimeout(30, TimeUnit.SECONDS);
		this.httpClient = builder.build();
	}

	/**
	 * Deletes each file in the app's external files directory whose id, the name before .pdf,
	 * matches no document in the library. A name without .pdf gives an empty id, so such a file is
	 * deleted too unless a document has an empty id; failed deletions are only logged.
	 */
	private void deleteStaleFiles(final Context context) {
		File file = context.getExternalFilesDir(null);
		if (file != null && file.isDirectory()) {
			File[] listFiles = file.listFiles();
			// listFiles returns null on an I/O error, in which case nothing is deleted.
			if (listFiles == null) {
				return;
			}
            for (File f : listFiles) {
                File it = f;
                String id = documentIdFromFile(it);
                if (getDocumentById(id) == null && !it.delete()) {
                    Timber.e("Could not delete file: %s", it);
                }
            }
		}
	}

	private String documentIdFromFile(File file) {
		String name = file.getName();
		// Example: for abc.pdf the id is abc; the name is cut at the first .pdf found.
		int index = name.indexOf(".pdf");
		if (index != -1) {
			String substring = name.substring(0, index);
			return substring;
		}
		return "";
	}

	/**
	 * Reads the saved JSON in the platform default charset, the same one saveData writes with;
	 * returns an empty string when the file is absent or unreadable, which loadData treats as no
	 * saved copy.
	 */
	private String readSavedJson(final Context context) {
		String readText;
		String str = "";
		try {
			FileInputStream openFileInput = context.openFileInput(fileName);
			Charset defaultCharset = Charset.defaultCharset();
			readText = IOUtils.toString((InputStream) openFileInput, defaultCharset);
			str = readText;
			openFileInput.close();
		} catch (FileNotFoundException e) {
			Timber.i("No existing file found");
			return str;
		} catch (UnsupportedEncodingException e) {
			Timber.e(e, "Cannot read existing file due to unsupported encoding.");
			return str;
		} catch (IOException e) {
			Timber.e(e, "Cannot read file");
            return str;
		}
		return readText;
	}

	/**
	 * The GetData address of the rules service. The system property rules.url points it at another
	 * server, such as a stand-in on this machine.
	 */
	private static String rulesUrl() {
		return System.getProperty("rules.url", "https://rules.example/prod/sikkerhedws/regler.svc/GetData");
	}

	/**
	 * Returns Failure for an I/O error on the call or while reading the body, a non-success status
	 * or a missing body. The body is read as ISO-8859-1. Any other throwable is rethrown unchecked
	 * and is not caught by loadData.
	 */
	private Result fetchFromServer() {
		// Any throwable not handled below, such as a MalformedURLException from an odd rules.url
		// value, is rethrown unchanged through sneakyThrow.
		try {
			URL url = new URL(rulesUrl());
			Request request = new Request.Builder().url(url).get().build();
	        Response response;
	        try {
	            response = FirebasePerfOkHttpClient.execute(this.httpClient.newCall(request));
	        } catch (IOException e) {
	            return new Result.Failure("Request failed with exception, e: " + e);
	        }

	        // For a non-success status the message is the body object's string form, or a status
	        // message when there is no body.
	        if (!response.isSuccessful()) {
	            String msg;
	            final int status = response.code();
	            ResponseBody body = response.body();
	            msg = body != null ? body.toString() : null;
	            if (msg == null) {
	                msg = "Status: " + status + ", Empty body from non success response";
	            }
	            return new Result.Failure(msg);
	        }

	        InputStream it;
	        ResponseBody body = response.body();
	        it = body != null ? body.byteStream() : null;
	        if (it == null) {
	            return new Result.Failure("Empty body from success response");
	        }

	        String str;
	        try {
	            str = IOUtils.toString(it, StandardCharsets.ISO_8859_1);
	        } catch (IOException e) {
	            return new Result.Failure("Failed to read body from success response, e: " + e);
	        }
	        return new Result.Success(str);
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
    }

    /**
     * Replaces the current document list with the fetched documents in fetched order. A fetched
     * document equal to one already held is first passed the held document with the same id
     * through copy; the app info text is taken from the fetched library, and files of documents no
     * longer listed are deleted, all while holding the lock.
     */
    private void mergeLibrary(final Context context, final Library library) {
		List<Document> list = new Library().component2();
		synchronized (lock) {
            for (Document document : library.getDocuments()) {
                if (this.library.getDocuments().contains(document)) {
                    Document documentById = getDocumentById(document.getId());
                    if (documentById != null) {
                        document.copy(documentById);
                    }
                }
                list.add(document);
            }
			this.library.getDocuments().clear();
			this.library.getDocuments().addAll((Collection) list);
			this.library.setAppInfoText(library.getAppInfoText());
			deleteStaleFiles(context);
		}
	}

	/**
	 * Returns a new list of ids in library order, so later changes to the library don't show in
	 * it.
	 */
	public List<String> getDocumentIds() {
		List<String> arrayList;
		synchronized (lock) {
            Iterable<Document> iterable = this.library.getDocuments();
			arrayList = new ArrayList<>();
            for (Document document : iterable) {
                String id = document.getId();
                arrayList.add(id);
            }
		}
		return arrayList;
	}

	/**
	 * Collects, in library order, documents flagged as children whose parent id equals the given
	 * document's id; a document without children gives an empty list.
	 */
	public List<Document> getChildren(final Document document) {
		ArrayList arrayList = new ArrayList();
		synchronized (lock) {
            for (Document document2 : this.library.getDocuments()) {
                if (document2.isChild() && Objects.equals(document2.getParentId(), document.getId())) {
                    arrayList.add(document2);
                }
            }
		}
		return arrayList;
	}

	/**
	 * Returns the first document whose id equals the given one by Objects.equals, so a null id
	 * matches a document with a null id; logs and returns null when none matches.
	 */
	public Document getDocumentById(final String id) {
		synchronized (lock) {
            for (Document document : this.library.getDocuments()) {
                if (Objects.equals(document.getId(), id)) {
                    return document;
                }
            }
		}
		Timber.d("getDocumentById: Could not find %s", id);
		return null;
	}

	/**
	 * With visibleOnly the shared visible list itself is returned, which holds documents only
	 * after updateVisibleDocuments has run.
	 */
	public List<Document> getDocuments(final boolean visibleOnly) {
		if (!visibleOnly) {
			List<Document> documents;
			synchronized (lock) {
				documents = library.getDocuments();
			}
			return documents;
		}
		return visibleDocuments;

	}

	/**
	 * Iterates over a copy of the chosen list; map keys keep the order in which categories are
	 * first met.
	 */
	public LinkedHashMap<Category, List<Document>> getDocumentsByCategory(final boolean visibleOnly) {
		LinkedHashMap<Category, List<Document>> linkedHashMap = new LinkedHashMap<>();
		List<Document> arrayList = new ArrayList<>();
		for (Document document : new ArrayList<>(getDocuments(visibleOnly))) {
			Category category = document.getCategory();
            if (!linkedHashMap.containsKey(category)) {
                arrayList = new ArrayList();
                arrayList.add(document);
            } else {
                arrayList.add(document);
            }
            linkedHashMap.put(category, arrayList);
		}
		return linkedHashMap;
	}

	public String getAppInfoText() {
		return library.getAppInfoText();
	}

	/**
	 * Outcome of loadData: where the library came from, NOT_LOADED when nothing usable was found,
	 * or SERVER_ERROR when the server call or its JSON failed.
	 */
	public enum LoadState {
		LOADED_FROM_NETWORK,
		LOADED_FROM_DISK,
		LOADED_FROM_MEMORY,
		NOT_LOADED,
		SERVER_ERROR;
	}

	/**
	 * Example: a first call without force and with a valid saved file returns LOADED_FROM_DISK and
	 * never contacts the server, and a second call returns LOADED_FROM_MEMORY. A forced call skips
	 * the disk; if the server fails it reports the error and returns SERVER_ERROR, the previous
	 * library stays in memory but loaded is false.
	 */
	public LoadState loadData(final Context context, final boolean forceReload) {
		LoadState loadState;
		Timber.d("loadData, force: %s", Boolean.valueOf(forceReload));
		if (context == null) {
			throw new IllegalArgumentException("Required value was null.");
		} else if (!forceReload && this.loaded) {
			return LoadState.LOADED_FROM_MEMORY;
		} else {
			loadState = LoadState.NOT_LOADED;
			this.loaded = false;
			try {
				// Dates use yyyy-MM-dd, the same format saveData writes, so saved files read back.
				Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").registerTypeAdapter(Uri.class, new UriDeserializer()).create();
                if (!forceReload) {
                    String savedJson = readSavedJson(context);
                    if (savedJson.length() > 0) {
                        try {
                            synchronized (lock) {
                                Object result = gson.fromJson(savedJson, Library.class);
                                library = (Library) result;
                            }
                            loadState = LoadState.LOADED_FROM_DISK;
                            this.loaded = true;
                        } catch (JsonSyntaxException e) {
                            // A corrupt saved file counts as none, so the server is asked below.
                            Timber.e(e, "Cannot read the saved json");
                        }
                    }
                }
                // Runs when the disk gave nothing or a reload was forced.
                if (!this.loaded || forceReload) {
                    Result result = fetchFromServer();
                    if (!(result instanceof Result.Success)) {
                        if (result instanceof Result.Failure) {
                            ErrorReporter.Companion.report(new ReportedException((String) ((Result.Failure) result).getError(), null), (String) ((Result.Failure) result).getError(), Collections.singletonMap("Url", rulesUrl()));
                            return LoadState.SERVER_ERROR;
                        }
                        throw new NoWhenBranchMatchedException();
                    }
                    // Gson returns null for an empty body, in which case nothing is merged and the
                    // state stays NOT_LOADED.
                    var fetchedLibrary = (Library) gson.fromJson((String) ((Result.Success) result).getValue(), Library.class);
                    if (fetchedLibrary != null) {
                        mergeLibrary(context, fetchedLibrary);
                        this.loaded = true;
                        // Saved right after the merge, and again below after the category sync.
                        saveData(context);
                        loadState = LoadState.LOADED_FROM_NETWORK;
                    }
                }
                if (this.loaded) {
                    // Runs after every successful disk or network load, followed by a save and a
                    // rebuild of the visible list.
                    CategoryRepository.INSTANCE.syncWithDocuments(context);
                    saveData(context);
                    updateVisibleDocuments();
                }
            } catch (JsonSyntaxException e) {
				// A parse failure of the server response ends as SERVER_ERROR.
				loadState = LoadState.SERVER_ERROR;
				Timber.e(e, "Cannot read the saved json");
			} catch (Resources.NotFoundException e) {
				Timber.e(e, "Cannot find the saved json");
			}
			return loadState;
		}
	}

	/**
	 * Writes the whole library as JSON over the saved file in the default charset; the JSON string
	 * is built under the lock and written outside it. An I/O error is reported, not thrown, so
	 * callers get no sign of a failed save.
	 */
	public void saveData(final Context context) {
		try {
			FileOutputStream openFileOutput = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").registerTypeAdapter(Uri.class, new UriSerializer()).create();
			String json;
			synchronized (lock) {
                json = gson.toJson(library);
			}
            Charset defaultCharset = Charset.defaultCharset();
            IOUtils.write(json, openFileOutput, defaultCharset);
			openFileOutput.close();
		} catch (IOException e) {
			ErrorReporter.Companion.report(new ReportedException(e.getMessage(), e), "persist: Cannot save file", null);
		}
	}

	/**
	 * Rebuilds the visible list from the whole library and sorts it by Document's natural order;
	 * holding the list's own monitor makes its single calls from other threads wait until the
	 * rebuild is done.
	 */
	public void updateVisibleDocuments() {
		synchronized (visibleDocuments) {
			visibleDocuments.clear();
			for (final Document document : getDocuments(false)) {
				if (document.isVisible()) {
					visibleDocuments.add(document);
				}
			}
			Collections.sort(visibleDocuments);
		}
	}

	// Rethrows checked exceptions without declaring them.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is unchecked and erased, so the original throwable is thrown as is; the
		// RuntimeException return type only lets callers write throw sneakyThrow(...).
		throw (T) thrown;
	}

}
