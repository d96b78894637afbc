package androidx.media3.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.telvetro.hep.go.HepApplication;
import com.telvetro.hep.go.R;
import com.telvetro.hep.go.activities.SettingActivity;
import com.telvetro.hep.go.activities.SettingLoadingRunnable;
import com.telvetro.hep.go.data.ProgramManager;
import com.telvetro.hep.go.data.table.Program;

import java.util.ArrayList;
import java.util.List;

/**
 * App code kept under a library package name: the settings screen's list of the programs (access
 * codes) stored on this device, the current one marked. Tapping another program signs in with its
 * code; the settings screen (the AccountView) moves to it once the sign-in succeeds.
 */
public final class t extends RecyclerView.Adapter<t.ProgramHolder> implements View.OnClickListener {
    /** The stored programs, newest first, as shown. */
    public List<Program> programs = new ArrayList<>();
    public SettingActivity host;
    /** The list this adapter fills; a tapped row's position is read from it. */
    public RecyclerView recyclerView;
    public ProgramManager programManager;

    public static final class ProgramHolder extends RecyclerView.ViewHolder {
        public final TextView name;
        public final TextView code;
        public final ImageView active;

        public ProgramHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.program_name);
            code = itemView.findViewById(R.id.program_code);
            active = itemView.findViewById(R.id.program_active);
        }
    }

    @Override
    public ProgramHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.program_item, parent, false);
        row.setOnClickListener(this);
        return new ProgramHolder(row);
    }

    @Override
    public void onBindViewHolder(ProgramHolder holder, int position) {
        Program program = programs.get(position);
        // The program's name, or its clinic's when the program has none.
        String title = program.name != null && !program.name.isEmpty() ? program.name : program.brandName;
        if (title == null || title.isEmpty()) {
            title = program.token;
        }
        holder.name.setText(title);
        holder.code.setText(HepApplication.getFormattedResourceString(R.string.label_program_code, program.token));
        boolean current = program.token != null && program.token.equals(programManager.getAccessCode());
        holder.active.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        holder.name.setTextColor(current ? programManager.getBrandPrimaryColor()
                : ContextCompat.getColor(host, R.color.colorTextDark87));
        holder.itemView.setContentDescription(current
                ? HepApplication.getFormattedResourceString(R.string.ada_program_active, title) : title);
    }

    @Override
    public int getItemCount() {
        return programs.size();
    }

    /**
     * A tap on the current program does nothing. Any other one is signed in with its code, kept in
     * host.accessCode for the sign-in callbacks (proceedToHome, the terms result, showError).
     */
    @Override
    public void onClick(View row) {
        int position = recyclerView.getChildAdapterPosition(row);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        Program program = programs.get(position);
        if (program.token == null || program.token.equals(programManager.getAccessCode())) {
            return;
        }
        host.setAccessCode(program.token);
        // Shows the loading overlay until the sign-in answers.
        new SettingLoadingRunnable(host, 4).run();
        HepApplication.patientAccountManager.secureSignIn(program.token, host);
    }
}
