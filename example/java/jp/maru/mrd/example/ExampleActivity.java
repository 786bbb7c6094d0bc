/*
 * An activity that builds its layout in code: a row of four PrintingCells sharing one IconLoader,
 * a Spot on a SpotLoader, and a button that asks a WallMediationLoader to show the wall. The
 * loaders start only at the end of onCreate, after every view is attached and the content view is
 * set. The fields are package-visible so that ExampleRun can reach the cells, the spot and the
 * button.
 */
package jp.maru.mrd.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import jp.maru.mrd.IconCell;
import jp.maru.mrd.IconContent;
import jp.maru.mrd.IconLoader;
import jp.maru.mrd.Spot;
import jp.maru.mrd.SpotContent;
import jp.maru.mrd.SpotLoader;
import jp.maru.mrd.wall.mediation.WallMediationLoader;

/**
 * An app's screen that embeds the SDK: four icon cells, a spot and a button that shows the wall.
 * It prints what it shows and does.
 */
public class ExampleActivity extends Activity {
	/**
	 * Media name for both loaders; ExampleRun counts requests under "example/mbget.cgi".
	 */
	static final String MEDIA = "example";

	IconLoader<Integer> iconLoader;
	SpotLoader spotLoader;
	WallMediationLoader wallLoader;
	final IconCell[] cells = new IconCell[4];
	Spot spot;
	Button wallButton;

	/** A cell that prints the title it was given. */
	class PrintingCell extends IconCell {
		final int number;

		PrintingCell(int number) {
			super(ExampleActivity.this);
			this.number = number;
		}

		@Override
		public void iconLoaderDidReceiveContent(IconLoader<Integer> loader, Integer key, IconContent content) {
			System.out.println("icon cell " + number + " shows: " + content.getTitle());
			// Printing comes first, then super, so the cell still shows the content.
			super.iconLoaderDidReceiveContent(loader, key, content);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		float dp = getResources().getDisplayMetrics().density;
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);

		iconLoader = new IconLoader<Integer>(MEDIA, this);
		// The current opener is fetched before it is replaced, so the wrapper prints and then
		// hands the URL to the loader's own opener.
		final IconLoader.URLOpener opener = iconLoader.getURLOpener();
		iconLoader.setURLOpener(new IconLoader.URLOpener() {
			public void openURL(String url) {
				System.out.println("opening " + url);
				opener.openURL(url);
			}
		});
		LinearLayout row = new LinearLayout(this);
		for (int i = 0; i < cells.length; i++) {
			cells[i] = new PrintingCell(i + 1);
			cells[i].addToIconLoader(iconLoader);
			// Sizes are in dp turned into pixels: at density 2 a cell is 150 by 150 px.
			row.addView(cells[i], new LinearLayout.LayoutParams((int) (75 * dp), (int) (75 * dp)));
		}
		root.addView(row);

		spotLoader = new SpotLoader(MEDIA, this);
		spot = new Spot(this);
		spot.addToLoader(spotLoader);
		spot.setContentChangedListener(new Spot.ContentChangedListener() {
			public void spotDidReceiveContent(Spot s, SpotContent content) {
				System.out.println("spot shows: " + content.getTitle());
			}

			public void spotDidFailToLoad(Spot s) {
				System.out.println("spot failed to load");
			}

			public void spotClearContent(Spot s) {
			}
		});
		root.addView(spot, new LinearLayout.LayoutParams((int) (114 * dp), (int) (114 * dp)));

		// Settings name; ExampleRun waits for a request under "mediation/wall-mix/a" before
		// clicking.
		wallLoader = new WallMediationLoader("wall-mix");
		wallButton = new Button(this);
		wallButton.setText("Show wall");
		wallButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Prints whether showWall reported that a wall was shown.
				System.out.println("wall button: shown = " + wallLoader.showWall(ExampleActivity.this));
			}
		});
		root.addView(wallButton);
		setContentView(root);

		iconLoader.startLoading();
		spotLoader.startLoading();
		wallLoader.startLoading(this);
	}
}
