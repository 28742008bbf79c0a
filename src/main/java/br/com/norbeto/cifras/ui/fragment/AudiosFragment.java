/*
 * Searches Deezer for tracks matching the artist and title arguments and lists them, or shows a
 * message when there is no connection or no result. onAttach keeps the host Activity, and later
 * steps use it for resources, the UI thread and the players. onActivityCreated starts the search,
 * and the helper calls back notifyDataLoaded, which sorts the tracks and puts them in lista before
 * a new AudiosAdapter is set. Taps read from the same lista, so the list and its adapter are
 * changed together on the UI thread.
 */
package br.com.norbeto.cifras.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import androidx.fragment.app.Fragment;

import br.com.norbeto.cifras.R;
import br.com.norbeto.cifras.deezer.DeezerHelper;
import br.com.norbeto.cifras.deezer.SearchListener;
import br.com.norbeto.cifras.deezer.TrackComparator;
import br.com.norbeto.cifras.event.LoadImage;
import br.com.norbeto.cifras.ui.activity.CifrasActivity;
import br.com.norbeto.cifras.util.AppConfig;

import com.deezer.sdk.model.Track;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the Deezer tracks for the "artist" and "title" arguments in TrackComparator's order; a tap
 * plays a streamable track in the Deezer player and any other track's preview in the MP3 player.
 */
public class AudiosFragment extends Fragment implements SearchListener {

	private Activity mActivity;

	private Bitmap defaultBitmap;

	private ListView listview;
	private ProgressBar progress;
	private TextView tvnaoencontrado;
	/**
	 * Replaced as a whole by the search result; it starts empty rather than null.
	 */
	private List<Track> lista = new ArrayList<>();

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// Only an Activity host is kept, and the view setup, the click handling and the callbacks
		// below all go through mActivity.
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

		// Decoded once per view creation and shared by every row as the placeholder until that
		// row's cover loads.
		defaultBitmap = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.nocoverart);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {

				try {
					if(!mActivity.isFinishing()) {
						// The cast expects CifrasActivity as host; any exception thrown in this
						// block, a failed cast included, is caught and printed below.
						CifrasActivity cifrasActivity = (CifrasActivity) mActivity;
						Track track = lista.get(position);

						//Faixas liberadas tocam no player da Deezer, as demais tocam a prévia em MP3
						if (track.isReadable()) {
							cifrasActivity.setTrack(track);
							cifrasActivity.startDeezerPlayer();
						} else {
							cifrasActivity.startSongPlayer(track.getPreviewUrl());
						}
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

		// Without a context, a connection or arguments, no search runs and the no-connection
		// message shows instead.
		if(getContext()!=null && AppConfig.hasInternetConnection(getContext()) && getArguments() != null) {
			progress.setVisibility(View.VISIBLE);
			DeezerHelper.getInstance().searchTracks(getArguments().getString("artist"), getArguments().getString("title"), this);
		}else{
			tvnaoencontrado.setText(R.string.semconexao);
			tvnaoencontrado.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Arrives off the main thread; the sorted list is shown on it.
	 */
	@Override
	public void notifyDataLoaded(final List<Track> result) {
		// Sorts the caller's list in place on the callback thread, so the list handed to the UI
		// thread is already ordered.
		Collections.sort(result, new TrackComparator());

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// By the time this runs, the fragment may be detached or its activity finishing;
				// the view updates are then skipped.
				if (isAdded() && !mActivity.isFinishing()) {
					lista = result;
					progress.setVisibility(View.GONE);
					// A new adapter is set because lista now refers to a different list object.
					listview.setAdapter(new AudiosAdapter());

					// An empty result still gets an adapter, with zero rows, and the not-found
					// message is shown over it.
					if(lista.isEmpty()) {
						tvnaoencontrado.setText(R.string.audionaoencontrado);
						tvnaoencontrado.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	private class AudiosAdapter extends BaseAdapter {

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
			// Every row reports id 0; the click listener goes by position.
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			// A recycled row is reused as it is; its texts and image are all set again below, so
			// nothing from the previous track stays.
			if (view == null)
				view = LayoutInflater.from(mActivity).inflate(R.layout.list_item_imagem, parent, false);

			// Title, artist name and duration fill the three texts; the duration is multiplied by
			// 1000 for millisecondsToString, so 65 becomes 65000 and shows as 01:05.
			Track track = lista.get(position);

			((TextView) view.findViewById(R.id.list_item_text1)).setText(track.getTitle());
			((TextView) view.findViewById(R.id.list_item_text2)).setText(track.getArtist().getName());
			((TextView) view.findViewById(R.id.list_item_text3)).setText(AppConfig.millisecondsToString(track.getDuration() * 1000L));

			ImageView image = view.findViewById(R.id.list_item_imagem);
			// The placeholder goes in first, so a recycled row doesn't keep the previous track's
			// cover while the new one loads.
			image.setImageBitmap(defaultBitmap);

			// Starts a background cover load into this ImageView on each getView call.
			new LoadImage().execute(mActivity, image, track.getAlbum().getCoverUrl());

			return view;
		}
	}
}
