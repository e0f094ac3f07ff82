/*
 * Builds either a blog post or a YouTube post from the form and stores it locally through
 * saveOffline, then closes the screen. The radio group sets the video flag and swaps which input
 * is shown. The image picker stores the chosen content URI in image. save reads the flag to choose
 * the model class and the blog type.
 */
package com.tortavel.makeupcontouring;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.tortavel.makeupcontouring.models.AddBlog;
import com.tortavel.makeupcontouring.models.AddYoutube;

/**
 * The add button's form: a blog post with a picked image, or a YouTube video post, queued in
 * pendingposts by saveOffline (sending the queue is not part of the app).
 */
public class AddPostActivity extends AppCompatActivity {

    /**
     * Request code checked in onActivityResult, so only the picker's answer sets the image.
     */
    private static final int PICK_IMAGE = 1;
    private String image;
    /**
     * False until the radio group changes, so a save with no kind chosen takes the blog path.
     */
    private boolean video;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_post);
        ((RadioGroup) findViewById(R.id.postKind)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                video = checkedId == R.id.postVideo;
                findViewById(R.id.pickImage).setVisibility(video ? View.GONE : View.VISIBLE);
                findViewById(R.id.videoId).setVisibility(video ? View.VISIBLE : View.GONE);
            }
        });
        findViewById(R.id.pickImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE);
            }
        });
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or an answer without a URI, leaves image unchanged; it is still null
        // if nothing was picked before.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            image = data.getData().toString();
            ((Button) findViewById(R.id.pickImage)).setText("Image: " + data.getData().getLastPathSegment());
        }
    }

    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString();
    }

    private void save() {
        String title = text(R.id.title);
        String videoId = text(R.id.videoId).trim();
        // Pieces are not trimmed: "a, b" gives "a" and " b". An empty field still gives one empty
        // piece, which is passed to setTags.
        String[] tags = text(R.id.tags).split(",");
        if (video) {
            AddYoutube post = new AddYoutube(this);
            post.setTitle(title);
            post.setDescription(text(R.id.description));
            post.setUrl(text(R.id.link));
            for (String tag : tags) post.setTags(tag);
            post.setVideoId(videoId);
            // The feeds show type 3 as a video (play icon), type 2 as a blog post.
            post.setBlogType(3);
            post.saveOffline();
        } else {
            AddBlog post = new AddBlog(this);
            post.setTitle(title);
            post.setDescription(text(R.id.description));
            post.setUrl(text(R.id.link));
            for (String tag : tags) post.setTags(tag);
            // image is null when no picture was chosen.
            post.setLocalImg(image);
            post.setBlogType(2);
            post.saveOffline();
        }
        // Shown whether or not anything was typed, since save checks none of the fields.
        Toast.makeText(this, "Post saved", Toast.LENGTH_SHORT).show();
        finish();
    }
}
