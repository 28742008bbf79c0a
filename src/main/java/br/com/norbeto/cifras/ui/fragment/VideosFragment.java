/*
 * Lists YouTube videos for a song and hands the chosen one to the hosting CifrasActivity. The
 * fragment reads artist, title and an optional id_video from its arguments. When a connection
 * exists, GetVideosData calls the YouTube Data API on a background thread. It first fetches
 * details for id_video, then searches for "artist title" and fetches details for each hit. The
 * resulting Video rows, kept in the shared lista field, are bound to the ListView through
 * VideosAdapter after the task finishes, and tapping a row closes this fragment through the
 * activity before asking it to play that video.
 */
package br.com.norbeto.cifras.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import br.com.norbeto.cifras.R;
import br.com.norbeto.cifras.event.LoadImage;
import br.com.norbeto.cifras.ui.activity.CifrasActivity;
import br.com.norbeto.cifras.util.AppConfig;
import br.com.norbeto.cifras.util.JSONParser;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideosFragment extends Fragment {

	/**
	 * Set in onAttach and used by the adapter to inflate rows and resolve colors, so rows can only
	 * be built while the fragment is attached.
	 */
	private Context mContext;
	/**
	 * Stays null when the attached context is not an Activity; onCreateView, the click handler and
	 * the adapter all dereference it.
	 */
	private Activity mActivity;
	
	/**
	 * Placeholder thumbnail shown in each row until LoadImage replaces it.
	 */
	private Bitmap defaultBitmap;
	
	private ListView listview;
	private ProgressBar progress;
	private TextView tvnaoencontrado;
	/**
	 * Replaced with a fresh list at the start of every background run and read by the adapter and
	 * the click handler; a row's position equals its index here.
	 */
	private List<Video> lista;
	/**
	 * Kept so onDestroy can cancel a fetch that is still running.
	 */
	private AsyncTask task;
	private String artist, title, id_video;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		mContext = context;

		if(context instanceof Activity) {
			mActivity = (Activity) context;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_videos, container, false);

		listview = rootView.findViewById(R.id.videos_listview);
		progress = rootView.findViewById(R.id.videos_progress);
		tvnaoencontrado = rootView.findViewById(R.id.videos_naoencontrado);

		// Decoded once here rather than per row, so every row shares one bitmap; this depends on
		// onAttach having already set mActivity.
		defaultBitmap = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.noytthumb);
		
		// A missing key leaves its field null. A null id_video skips the lesson entry, while a
		// null artist or title is concatenated as the text "null" into the search query.
		if(getArguments() != null) {
			artist = getArguments().getString("artist");
			title = getArguments().getString("title");
			id_video = getArguments().getString("id_video");
		}
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {

				try {
					// Any failure here, including a host that is not a CifrasActivity, is caught
					// below and only printed.
					Activity activity = VideosFragment.this.mActivity;

					//Verifica se a atividade principal não esta sendo finalizada
					if(!activity.isFinishing()) {
						CifrasActivity cifrasActivity = (CifrasActivity) VideosFragment.this.mActivity;

						//Remove o fragmento vídeos (antes, para não tirar da pilha o vídeo aberto)
						cifrasActivity.toggleVideosFragment();

						//Abre o vídeo do youtube na atividade principal
						cifrasActivity.openYoutubeVideo(lista.get(position).videoId);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without a connection no task is started, so the progress bar stays hidden and only the
		// no-connection message shows.
		if(getContext()!=null && AppConfig.hasInternetConnection(getContext())) {
			task = new GetVideosData().execute();
		}else{
			tvnaoencontrado.setText(R.string.semconexao);
			tvnaoencontrado.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// cancel(true) also interrupts the worker thread, and a cancelled AsyncTask delivers
		// onCancelled instead of onPostExecute, so the list is not bound after destruction.
		if(task!=null) task.cancel(true);
	}

	/**
	 * True only while the fragment is added, attached and not being removed; onPostExecute checks
	 * it before touching any view.
	 */
	private boolean isFragmentUIActive() {
		return isAdded() && !isDetached() && !isRemoving();
	}

	/**
	 * doInBackground runs on a worker thread, while onPreExecute and onPostExecute run on the UI
	 * thread, the latter only when the task was not cancelled.
	 */
	private class GetVideosData extends AsyncTask<Void, Void, Void>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Assigned off the UI thread; the adapter that reads it is only created in
			// onPostExecute, after this run has finished.
			lista = new ArrayList<>();
			
			//Busca os dados do vídeo informado pelo id_video
			if (id_video != null && !id_video.isEmpty()) {
				// The requested video is added first so it sits at the top of the list with the
				// lesson styling.
				Video videoinfo = getVideoInfo(id_video);
				if(videoinfo!=null) videoinfo.videoaula = true;
				lista.add(videoinfo);
			}
			
			//Busca a lista de vídeos
			try {
				// The search asks only for ids, so each hit needs a second details request in
				// getVideoInfo. With MAXVIDEOSRESULTS at 10, one run makes up to 12 HTTP calls:
				// one details call for id_video, one search and ten details calls.
				String url_pattern = "https://www.googleapis.com/youtube/v3/search?part=id&type=video&q=%s&key=%s&maxResults=" + AppConfig.MAXVIDEOSRESULTS;
				String videoname = artist + " " + title;
				// Form encoding turns spaces into '+', so "Artist Song" becomes "Artist+Song".
				String encodedvideoname = URLEncoder.encode(videoname, "UTF-8");

				String url = String.format(url_pattern, encodedvideoname, getContext().getResources().getString(R.string.youtube_api_key));
				JSONParser jParser = new JSONParser();
				JSONObject json = jParser.getJSONFromUrl(url, null, "UTF-8");

				JSONArray items = json.getJSONArray("items");

				// Checking isCancelled on each pass stops further network calls soon after
				// onDestroy cancels the task.
				for(int i=0; i < items.length() && !isCancelled(); i++){
					JSONObject item = items.getJSONObject(i);

					JSONObject id = item.getJSONObject("id");
					String videoId = id.getString("videoId");

					Video v = getVideoInfo(videoId);
					if(v!=null) v.videoaula = false;

					lista.add(v);
				}
			} catch (Exception e) {
				// When the search fails partway, the rows already added stay in lista and are
				// still shown.
				e.printStackTrace();
			}
			
			return null;
		}

		/**
		 * Builds one row from the videos endpoint and returns null only when the task is already
		 * cancelled. Snippet, duration and view count are each parsed in their own try, so a
		 * missing section leaves just that field null while the others are filled. If the request
		 * itself fails, the row holds only its videoId.
		 */
		private Video getVideoInfo(String videoId) {
			Video video = new Video();

			//Define o videoId do vídeo que será buscado
			video.videoId = videoId;

			//A task ter sido cancelada, evita realizar o resto
			if(isCancelled()) return null;

			try {
				//Realiza a chamada
				String url_pattern = "https://www.googleapis.com/youtube/v3/videos?part=snippet,contentDetails,statistics&id=%s&key=%s";
				String url = String.format(url_pattern, video.videoId, getContext().getResources().getString(R.string.youtube_api_key));

				JSONObject json = new JSONParser().getJSONFromUrl(url, null, "UTF-8");

				JSONArray items = json.getJSONArray("items");
				// Only the first item is read, since the request names a single id.
				JSONObject item = items.getJSONObject(0);

				//Recebe os dados de snippet
				try {
					JSONObject snippet = item.getJSONObject("snippet");
					JSONObject thumbnail = snippet.getJSONObject("thumbnails").getJSONObject("default");

					video.title = snippet.getString("title");
					video.imageUrl = thumbnail.getString("url");

				} catch (Exception e) {
					e.printStackTrace();
				}

				//Recebe a duração do vídeo
				try {
					String duracao = item.getJSONObject("contentDetails").getString("duration");
					// The API reports an ISO 8601 duration, which getTimeFromYTString turns into
					// clock text.
					video.duration = getTimeFromYTString(duracao);
				} catch (Exception e) {
					e.printStackTrace();
				}

				//Recebe visualizações do vídeo
				try {
					String viewCount = item.getJSONObject("statistics").getString("viewCount");
					// Counts above Integer.MAX_VALUE make parseInt throw, leaving views null.
					// Grouping follows the device locale, e.g. 1234567 becomes "1,234,567" or
					// "1.234.567".
					video.views = String.format(Locale.getDefault(), "%,d", Integer.parseInt(viewCount)) + " " + getString(R.string.exibicoes);

				} catch (Exception e) {
					e.printStackTrace();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return video;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			try {
				//Só atualiza a interface se o fragmento estiver ativo e a atividade não estiver sendo finalizada
				if (isFragmentUIActive() && !isCancelled() && !mActivity.isFinishing()) {
					progress.setVisibility(View.GONE);

					VideosAdapter adapter = new VideosAdapter();

					listview.setAdapter(adapter);

					// The count comes from lista.size(), so zero means neither id_video nor the
					// search produced a row.
					if(listview.getCount()==0) {
						tvnaoencontrado.setText(R.string.videonaoencontrado);
						tvnaoencontrado.setVisibility(View.VISIBLE);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}

	/**
	 * Turns an ISO 8601 duration into clock text, taking each part as the text between the
	 * previous marker (T, H or M) and its own letter. Hours appear only when present, and minutes
	 * and seconds are always printed with two digits: "PT1H2M3S" gives "01:02:03", "PT4M5S" gives
	 * "04:05", "PT45S" gives "00:45" and "PT1H" gives "01:00:00".
	 */
	private String getTimeFromYTString(String duracao) {
		//Verifica a presença de componentes de tempo na String (horas, minutos e segundos)
		boolean hasHour = duracao.contains("H");
		boolean hasMinute = duracao.contains("M");
		boolean hasSecond = duracao.contains("S");

		String time = "";

		//Horas (opcional)
		if (hasHour) {
			String hours = duracao.substring(duracao.indexOf("T") + 1, duracao.indexOf("H"));
			// Only single digits are padded; "12" stays as it is.
			if (hours.length() == 1) hours = "0" + hours;

			time = time + hours + ":";
		}

		//Minutos (00 quando ausentes)
		if (hasMinute) {

			String minutes;

			if (hasHour)
				minutes = duracao.substring(duracao.indexOf("H") + 1, duracao.indexOf("M"));
			else minutes = duracao.substring(duracao.indexOf("T") + 1, duracao.indexOf("M"));

			if (minutes.length() == 1) minutes = "0" + minutes;

			time = time + minutes + ":";
		} else time = time + "00:";

		if (hasSecond) {

			String seconds;

			if (hasHour) {
				if (hasMinute)
					seconds = duracao.substring(duracao.indexOf("M") + 1, duracao.indexOf("S"));
				else
					seconds = duracao.substring(duracao.indexOf("H") + 1, duracao.indexOf("S"));
			} else {
				if (hasMinute)
					seconds = duracao.substring(duracao.indexOf("M") + 1, duracao.indexOf("S"));
				else seconds = duracao.substring(duracao.indexOf("T") + 1, duracao.indexOf("S"));
			}

			if (seconds.length() == 1) seconds = "0" + seconds;

			time = time + seconds;
		} else time = time + "00";

		return time;
	}

	/**
	 * Serves rows directly from lista, so it must be created after the task has filled the list.
	 */
	private class VideosAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return lista.size();
		}

		@Override
		public Object getItem(int position) {
			return lista.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable ids; the click handler works from the position instead.
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			// No row is built once the activity is finishing.
			if(mActivity.isFinishing()) return null;

			ViewHolder holder;
			
			if (view == null) {
				view = LayoutInflater.from(mContext).inflate(R.layout.list_item_imagem, parent, false);
				holder = new ViewHolder();
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			// The holder's fields are looked up again from the row view on every call, whether or
			// not the view was recycled.
			holder.text1 = view.findViewById(R.id.list_item_text1);
			holder.text2 = view.findViewById(R.id.list_item_text2);
			holder.text3 = view.findViewById(R.id.list_item_text3);
			holder.image = view.findViewById(R.id.list_item_imagem);

			Video video = lista.get(position);

			holder.text1.setText(video.title);
			holder.text2.setText(video.views);
			holder.text3.setText(video.duration);

			// Resetting to the placeholder before the async load keeps a recycled row from showing
			// the previous video's thumbnail.
			holder.image.setImageBitmap(defaultBitmap);

			// Both branches set every text color and the background, because a recycled row may
			// still carry the other style.
			if(!video.videoaula) {
				holder.text1.setTextColor(ContextCompat.getColor(mContext, R.color.white));
				holder.text2.setTextColor(ContextCompat.getColor(mContext, R.color.lightgray));
				holder.text3.setTextColor(ContextCompat.getColor(mContext, R.color.lightgray));
				view.setBackgroundColor(ContextCompat.getColor(mContext, R.color.darkgray));
			}else{
				holder.text1.setTextColor(ContextCompat.getColor(mContext, R.color.letters));
				holder.text2.setTextColor(ContextCompat.getColor(mContext, R.color.darkgray));
				holder.text3.setTextColor(ContextCompat.getColor(mContext, R.color.darkgray));
				view.setBackgroundColor(ContextCompat.getColor(mContext, R.color.beige));
			}

			// LoadImage receives the context, the target view and the thumbnail URL, and the load
			// runs asynchronously.
			new LoadImage().execute(mContext, holder.image, video.imageUrl);

			return view;
			
		}
		
		private class ViewHolder {
			
			TextView text1;
			TextView text2;
			TextView text3;
			ImageView image;
			
		}
		
	}
	
	/**
	 * One list row: the title, the formatted view count and the duration.
	 */
	private class Video {

		String title;
		String imageUrl;
		String views;
		String duration;
		/**
		 * Passed to CifrasActivity.openYoutubeVideo when the row is tapped.
		 */
		String videoId;
		/**
		 * True only for the id_video entry; it selects the beige lesson styling in getView.
		 */
		boolean videoaula;
		
	}
	
}
